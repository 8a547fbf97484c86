/*
 * Pays a NEPOS ticket received in the launching Intent and reports the outcome through the
 * framework's NEPOS listener. onCreate shows the ticket and, only when a card is stored, the
 * saved-card button. Both click handlers lead into pagar, which fills a ReceiptRequest and starts
 * it with this activity as its ConnectionListener. The request answers in
 * conexaoRetornouComSucesso or conexaoRetornouComErro. The progress dialog and the running request
 * are fields shared by pagar, those callbacks and onDestroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.ReceiptRequest;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNEPOS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworknepos.R;

import java.util.Locale;

/**
 * Pays the TicketNEPOS passed under "ticketNEPOS" with a typed card number or the saved NEPOS card,
 * and opens its receipt in ReciboNEPOSActivity.
 */
public class PagarTicketNEPOSActivity extends BaseActivity implements ConnectionListener {

    /**
     * Set once in onCreate from the "ticketNEPOS" extra and read by every later method, so the
     * extra must be present: onCreate dereferences it at once.
     */
    private TicketNEPOS ticket;
    private EditText campoNumeroCartao;
    /**
     * Replaced by each pagar call; the result callbacks and fecharProgresso expect it to exist,
     * which holds because they only follow a pagar.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a request still running when the screen goes away.
     */
    private ReceiptRequest pagamentoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagar_ticket_nepos);
        setupToolbar(R.string.actionbar_estacionamento);

        // Must come before onResume, which reads ticket.number for analytics.
        ticket = getIntent().getParcelableExtra("ticketNEPOS");

        ((TextView) findViewById(R.id.pagar_nepos_numero_ticket)).setText(ticket.number);
        // The amount comes in centavos.
        ((TextView) findViewById(R.id.pagar_nepos_valor)).setText(String.format(new Locale("pt", "BR"), "R$ %.2f", ticket.amount / 100.0));
        campoNumeroCartao = findViewById(R.id.pagar_nepos_numero_cartao);

        // The saved-card button shows only when a card is stored for this user.
        String cartaoSalvo = getCartaoSalvo();
        Button botaoCartaoSalvo = findViewById(R.id.pagar_nepos_bt_cartao_salvo);
        // The stored value is tested with isEmpty and no null check, so getNeposCardNumber has to
        // return a string even when nothing is stored.
        if (cartaoSalvo.isEmpty()) {
            botaoCartaoSalvo.setVisibility(View.GONE);
        } else {
            // The label shows the card through ApiKeyHelper.mask, not the stored value itself.
            botaoCartaoSalvo.setText(getString(R.string.nepos_pagar_com_cartao_salvo, ApiKeyHelper.mask(cartaoSalvo)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_pagamento_estacionamento_nepos), ticket.number);
    }

    /**
     * Public with a single View parameter, the shape Android needs for onClick handlers named in a
     * layout.
     */
    public void onClickPagar(View v) {
        String numeroCartao = campoNumeroCartao.getText().toString();
        // The only check before paying is that the field is not empty; anything else typed goes to
        // the server as is.
        if (numeroCartao.length() == 0) {
            showSnackbar(findViewById(R.id.conteudo), getString(R.string.nepos_numero_cartao_vazio));
            return;
        }
        // A null saved card makes pagar send a typed-card payment: encrypted false and captureType
        // 1.
        pagar(numeroCartao, null);
    }

    public void onClickPagarCartaoSalvo(View v) {
        // The saved card is read again at click time, with a null typed number, so pagar sends it
        // as pan with captureType 2.
        pagar(null, getCartaoSalvo());
    }

    /**
     * A typed card goes as numeroCartao; the saved card goes encrypted as pan.
     */
    private void pagar(String numeroCartao, String cartaoSalvo) {
        // Logged before the request starts, so this event counts attempts, whatever their outcome.
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagamento_estacionamento_nepos), getString(R.string.ga_pagar_nepos), null, ticket.number);
        // Indeterminate and not cancelable: the user cannot dismiss it, so only the result
        // callbacks or onDestroy close it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.nepos_pagando), true);
        progressDialog.setCancelable(false);

        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);

        pagamentoTask = new ReceiptRequest(this, this);
        pagamentoTask.token = frameworkEstacionamento.getTokenNEPOS();
        pagamentoTask.userId = frameworkEstacionamento.getCodigoNEPOS();
        // The CPF is sent only when a NEPOS client object is present; otherwise document keeps
        // ReceiptRequest's own default.
        if (frameworkEstacionamento.getMBClienteNEPOS() != null) {
            pagamentoTask.document = frameworkEstacionamento.getMBClienteNEPOS().getCPF();
        }
        pagamentoTask.parkingCardId = ticket.parkingCardId;
        pagamentoTask.validationDateTime = ticket.validationDateTime;
        // The amount is copied in centavos, the same unit onCreate divides by 100 for display.
        pagamentoTask.amount = ticket.amount;
        pagamentoTask.neposId = ticket.neposId;
        pagamentoTask.cardNumber = numeroCartao;
        pagamentoTask.pan = cartaoSalvo;
        // Both flags follow whether cartaoSalvo is null: onClickPagarCartaoSalvo gives pan set,
        // encrypted true, captureType 2; onClickPagar gives cardNumber set, encrypted false,
        // captureType 1.
        pagamentoTask.encrypted = cartaoSalvo != null;
        // 1: typed card, 2: saved card.
        pagamentoTask.captureType = cartaoSalvo != null ? 2 : 1;
        pagamentoTask.start();
    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        fecharProgresso();
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        // The cast relies on ReceiptRequest leaving an ExtratoItem in task.result.
        ExtratoItem recibo = (ExtratoItem) task.result;

        // The answer's pan is the encrypted card, kept for the next payment.
        if (!recibo.pan.isEmpty()) {
            // Stored under the current NEPOS user code, the same key getCartaoSalvo reads, so the
            // next payment screen offers this card.
            ApiKeyHelper.saveNeposCard(this, frameworkEstacionamento.getCodigoNEPOS(), recibo.pan);
            // Keeps the last four characters, e.g. "4111111111111111" gives "1111"; a number of
            // four or fewer characters passes unchanged.
            String ultimosDigitos = recibo.cardNumber.length() > 4 ? recibo.cardNumber.substring(recibo.cardNumber.length() - 4) : recibo.cardNumber;
            // The NEPOS answer carries no card brand.
            frameworkEstacionamento.getNeposListener().cartaoGravadoComBandeira(null, ultimosDigitos);
        }
        // The ticket number comes from this screen's ticket, not the answer, and the garage number
        // is turned into a String because the listener takes every value as text.
        frameworkEstacionamento.getNeposListener().sucessoAoRealizarPagamento(recibo.exitUntil, recibo.totalPeriod, ticket.number,
                recibo.paymentTime, recibo.amountPaid, recibo.rpsNumber, recibo.series, recibo.gatewayName, recibo.operator,
                String.valueOf(frameworkEstacionamento.getGaragem()), recibo.establishmentAddress, recibo.establishmentCnpj);
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagamento_estacionamento_nepos), getString(R.string.ga_sucesso_ao_pagar_nepos), null, ticket.number);

        // ReceiptRequest marks the item as a payment receipt (receiptLoaded).
        Intent i = new Intent(this, ReciboNEPOSActivity.class);
        // ReciboNEPOSActivity reads the receipt back from the "recibo" extra.
        i.putExtra("recibo", recibo);
        startActivity(i);
        // Finishing removes the payment screen, so going back from the receipt does not return to
        // an already paid ticket.
        finish();
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        fecharProgresso();
        // The message goes unchanged to the listener, to analytics and to the snackbar.
        String mensagem = task.error.getErrorMessage();
        MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoRealizarPagamento(ticket.number, mensagem);
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagamento_estacionamento_nepos), getString(R.string.ga_erro_ao_pagar_nepos), mensagem, ticket.number);
        // The screen stays open with its fields intact, so the user can try again.
        showSnackbar(findViewById(R.id.conteudo), mensagem);
    }

    /**
     * Read on each call and keyed by the current NEPOS user code, so it follows whichever user is
     * signed in.
     */
    private String getCartaoSalvo() {
        return ApiKeyHelper.getNeposCardNumber(this, MBFrameworkEstacionamento.getInstance(this).getCodigoNEPOS());
    }

    private void fecharProgresso() {
        // The check avoids dismissing a dialog that is already closed.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a request still in flight and drops the reference, so its result is no longer
        // expected here.
        if (pagamentoTask != null) {
            pagamentoTask.cancel(true);
            pagamentoTask = null;
        }
        // The cancelled request will not close the progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // super.onDestroy runs last, after the request and dialog are handled.
        super.onDestroy();
    }
}
