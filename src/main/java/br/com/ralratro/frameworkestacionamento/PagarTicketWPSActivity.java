/*
 * Pays a WPS parking ticket received in the Intent, with a newly typed card or with the card saved
 * from an earlier payment, after an optional discount. onCreate reads the ticket and discount
 * state and reveals the saved card when one exists; abrirDescontos and onActivityResult swap in a
 * discounted ticket. pagarComNovoCartao builds a PaymentRequest2 at once, while
 * pagarComCartaoGravado first asks for the security code and builds a PaymentRequest in
 * onConfirmed; both start through iniciarPagamento. The result callbacks close the progress, send
 * metrics, notify the optional WPS listener and then open the payment proof or show the error. The
 * fields bandeira, ultimosDigitos and gravarCartao carry the pay action's choices to the success
 * callback.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.frameworkestacionamento.conexao.PaymentRequest;
import br.com.ralratro.frameworkestacionamento.conexao.PaymentRequest2;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import java.util.Date;

/**
 * Payment screen for the WPS Ticket passed in the "ticket" extra. It pays with a new card
 * (PaymentRequest2) or with the saved card (PaymentRequest) and opens the receipt on success.
 */
public class PagarTicketWPSActivity extends BaseActivity implements ConnectionListener,
        CardExpiryDialogFragment.CardExpiryListener, CodigoSegurancaDialog.ConfirmListener {

    /**
     * Tags the discount screen's result in onActivityResult; results under any other code are
     * ignored there.
     */
    private static final int DESCONTOS_REQUEST_CODE = 102;

    private Ticket ticket;
    /**
     * When true, exibirTicket shows the discount-error notice; it is cleared once a discount comes
     * back.
     */
    private boolean erroDesconto;
    /**
     * May be null when the extra is absent; replaced by the promotion title after a discount is
     * applied.
     */
    private String nomeDesconto;
    /**
     * Sent to the expiry dialog as its starting value and to PaymentRequest2 as the expiry; only
     * onExpiryConfirmed changes it.
     */
    private String validade = "";
    private String bandeira;
    /**
     * Set only by pagarComNovoCartao; the saved-card path sets gravarCartao false, so the success
     * callback does not read it then.
     */
    private String ultimosDigitos;
    /**
     * Captured when paying, so unchecking the box while the request runs does not change whether
     * the returned card is saved.
     */
    private boolean gravarCartao;
    /**
     * Replaced by each iniciarPagamento call and closed by whichever result callback runs.
     */
    private ProgressDialog progressDialog;

    private EditText campoNumeroCartao;
    private EditText campoPortador;
    private EditText campoCpfCnpj;
    private EditText campoCodigoSeguranca;
    private TextView campoValidade;
    private Spinner campoBandeira;
    private CheckBox campoGravarCartao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagar_ticket_wps);
        setupToolbar(R.string.actionbar_pagar_ticket_wps);

        Intent i = getIntent();
        ticket = i.getParcelableExtra("ticket");
        // Defaults to false when the extra is absent, so the error notice stays hidden.
        erroDesconto = i.getBooleanExtra("erroAoAplicarDesconto", false);
        nomeDesconto = i.getStringExtra("nomeDesconto");

        campoNumeroCartao = findViewById(R.id.pagar_ticket_numero_cartao);
        campoPortador = findViewById(R.id.pagar_ticket_portador);
        campoCpfCnpj = findViewById(R.id.pagar_ticket_cpf_cnpj);
        campoCodigoSeguranca = findViewById(R.id.pagar_ticket_codigo_seguranca);
        campoValidade = findViewById(R.id.pagar_ticket_validade);
        campoBandeira = findViewById(R.id.pagar_ticket_bandeira);
        campoGravarCartao = findViewById(R.id.pagar_ticket_gravar_cartao);

        // The saved-card option shows only when a card is stored; "" means none.
        String cartaoGravado = ApiKeyHelper.getWpsCardNumber(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        // Tested with isEmpty and no null check, so getWpsCardNumber must return a string;
        // otherwise the wrapper keeps the layout's own visibility.
        if (!cartaoGravado.isEmpty()) {
            ((TextView) findViewById(R.id.pagar_ticket_cartao_gravado)).setText(ApiKeyHelper.mask(cartaoGravado));
            findViewById(R.id.pagar_ticket_wrapper_cartao_gravado).setVisibility(View.VISIBLE);
        }

        // Runs after all fields and the discount state are read, since it draws from them.
        exibirTicket();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_pagar_ticket_wps), ticket.number);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The discounted ticket that the discount screens return replaces the shown one.
        if (requestCode == DESCONTOS_REQUEST_CODE && resultCode == RESULT_OK) {
            // Data is read only for RESULT_OK, so a cancelled discount screen keeps the current
            // ticket; the returned ticket must carry a promotion, as its title is read next.
            ticket = data.getParcelableExtra("ticket");
            nomeDesconto = ticket.promotion.title;
            erroDesconto = false;
            // Redraws the amount and discount for the new ticket.
            exibirTicket();
        }
    }

    public void abrirDescontos(View v) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagar_ticket_wps), getString(R.string.ga_pagar_wps_descontos), null, ticket.number);
        Intent i = new Intent(this, ListarPromocoesEstacionamentoWPSActivity.class);
        // The discount screen works on the current ticket and returns its discounted copy under
        // the same "ticket" key.
        i.putExtra("ticket", ticket);
        startActivityForResult(i, DESCONTOS_REQUEST_CODE);
    }

    public void selecionarValidade(View v) {
        CardExpiryDialogFragment dialog = new CardExpiryDialogFragment();
        Bundle args = new Bundle();
        // Passing the current value lets a reopened dialog start from the last choice.
        args.putString(CardExpiryDialogFragment.KEY_VALIDADE, validade);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "validade");
    }

    @Override
    public void onExpiryConfirmed(CardExpiryDialogFragment dialog) {
        // Kept in the field for the request and also shown in the form.
        validade = dialog.getSelectedExpiry();
        campoValidade.setText(validade);
    }

    public void pagarComNovoCartao(View v) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagar_ticket_wps), getString(R.string.ga_pagar_wps_novo_cartao), null, ticket.number);
        gravarCartao = campoGravarCartao.isChecked();
        // The spinner's selected text is the brand sent with the request and later given to the
        // listener.
        bandeira = campoBandeira.getSelectedItem().toString();
        String numeroCartao = campoNumeroCartao.getText().toString();
        // Keeps the last four characters, e.g. "5555444433331111" gives "1111"; four or fewer are
        // kept whole.
        ultimosDigitos = numeroCartao.length() > 4 ? numeroCartao.substring(numeroCartao.length() - 4) : numeroCartao;

        PaymentRequest2 request = new PaymentRequest2(this, this, ticket,
                MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), campoPortador.getText().toString());
        request.setCardBrand(bandeira);
        request.cardNumber = numeroCartao;
        request.securityCode = campoCodigoSeguranca.getText().toString();
        request.taxId = campoCpfCnpj.getText().toString();
        request.expiry = validade;
        // The checkbox becomes 1 or 0, and the same choice later decides whether the returned card
        // is saved.
        request.encryptCard = gravarCartao ? 1 : 0;
        iniciarPagamento(request);
    }

    public void pagarComCartaoGravado(View v) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagar_ticket_wps), getString(R.string.ga_pagar_wps_cartao_gravado), null, ticket.number);
        // Nothing is sent yet; the payment continues in onConfirmed once the security code dialog
        // is confirmed.
        new CodigoSegurancaDialog().show(getSupportFragmentManager(), "codigoSeguranca");
    }

    @Override
    public void onConfirmed(CodigoSegurancaDialog dialog) {
        // A saved-card payment never saves the card again, so the success callback skips
        // saveWpsCard and cartaoGravadoComBandeira.
        gravarCartao = false;
        bandeira = campoBandeira.getSelectedItem().toString();
        // PaymentRequest reads the encrypted card from the ticket when it is built.
        ticket.encryptedCard = ApiKeyHelper.getWpsEncryptedCard(this);
        // The security code comes from the dialog, not from the form's code field.
        iniciarPagamento(new PaymentRequest(this, this, ticket, bandeira, dialog.securityCode,
                MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                campoCpfCnpj.getText().toString(), campoPortador.getText().toString()));
    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Both request types leave the paid Ticket in task.result.
        Ticket pago = (Ticket) task.result;
        // A null error marks these metrics as a success.
        enviarMetricas(task, null);

        // The listener may be null; every use below checks it.
        MBFrameworkEstacionamentoWPSListener listener = MBFrameworkEstacionamento.getInstance(this).getWPSListener();
        if (gravarCartao) {
            // Storing the masked and encrypted card lets the next onCreate show it and onConfirmed
            // send it.
            ApiKeyHelper.saveWpsCard(this, pago.maskedCard, pago.encryptedCard);
            if (listener != null) {
                listener.cartaoGravadoComBandeira(bandeira, ultimosDigitos);
            }
        }

        // idPromocao adds the promotion id only when a discount is applied.
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagar_ticket_wps), getString(R.string.ga_pagar_wps_sucesso), null, ticket.number, idPromocao());
        if (listener != null) {
            // Times go through formatar, so a missing time stays null; value and discount come
            // from this screen's ticket, while RPS number and series come from the answer.
            listener.sucessoAoRealizarPagamento(formatar(pago.exitTime), ticket.number, formatar(pago.paymentTime),
                    String.valueOf(ticket.getValue()), String.valueOf(ticket.discount), pago.rpsNumber, pago.series,
                    String.valueOf(MBFrameworkEstacionamento.getInstance(this).getGaragem()), idPromocao());
        }

        Intent i = new Intent(this, ComprovantePagamentoEstacionamentoActivity.class);
        i.putExtra("ticket", pago);
        startActivity(i);
        // Finishing removes the payment screen, so going back from the proof does not return to a
        // paid ticket.
        finish();
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String mensagem = task.error.getErrorMessage();
        // An empty message is replaced by a generic connection error, so metrics, analytics,
        // listener and snackbar all get readable text.
        if (mensagem.isEmpty()) {
            mensagem = getString(R.string.erro_conexao_inesperado);
        }
        enviarMetricas(task, mensagem);

        AnalyticsTracker.trackEvent(this, getString(R.string.ga_pagar_ticket_wps), getString(R.string.ga_pagar_wps_erro), mensagem, ticket.number, idPromocao());
        MBFrameworkEstacionamentoWPSListener listener = MBFrameworkEstacionamento.getInstance(this).getWPSListener();
        if (listener != null) {
            listener.erroAoRealizarPagamento(ticket.number, mensagem);
        }
        // The form stays filled, so the user can correct it and pay again.
        showSnackbar(findViewById(R.id.conteudo), mensagem);
    }

    private void exibirTicket() {
        ((TextView) findViewById(R.id.pagar_ticket_numero)).setText(ticket.number);
        // The entry time is optional; without it the field keeps its layout text.
        if (ticket.entryTime != null) {
            ((TextView) findViewById(R.id.pagar_ticket_entrada)).setText(DateFormatter.format(ticket.entryTime));
        }
        ((TextView) findViewById(R.id.pagar_ticket_valor)).setText("R$ " + String.format("%.02f", ticket.getValue()));

        // This method only ever makes the discount section visible; it stays hidden for a ticket
        // without a promotion.
        if (ticket.promotion != null) {
            ((TextView) findViewById(R.id.pagar_ticket_nome_desconto)).setText(nomeDesconto);
            ((TextView) findViewById(R.id.pagar_ticket_valor_desconto)).setText("R$ " + String.format("%.02f", ticket.discount));
            findViewById(R.id.pagar_ticket_wrapper_desconto).setVisibility(View.VISIBLE);
        }
        // The error notice is both shown and hidden here, following erroDesconto on every redraw.
        findViewById(R.id.pagar_ticket_erro_desconto).setVisibility(erroDesconto ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by both pay paths: shows a non-cancelable dialog before starting, so the user cannot
     * pay twice while a request runs.
     */
    private void iniciarPagamento(ApiTask task) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.enviando), true);
        progressDialog.setCancelable(false);
        task.start();
    }

    private void enviarMetricas(ApiTask task, String erro) {
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        // Metrics are sent only when a non-empty tracking id is configured.
        if (frameworkEstacionamento.getTrackingId() != null && !frameworkEstacionamento.getTrackingId().isEmpty()) {
            MetricsRequest metricsRequest = new MetricsRequest(this, task, "pagamento_ticket", frameworkEstacionamento.getCodigoCliente(), ticket.number);
            // hasError follows erro being non-null, as conexaoRetornouComErro always passes a
            // message and the success path passes null.
            metricsRequest.hasError = erro != null;
            metricsRequest.errorLabel = erro;
            metricsRequest.start();
        }
    }

    private String idPromocao() {
        // Null when no promotion is applied, so analytics and the listener receive no id.
        return ticket.promotion != null ? String.valueOf(ticket.promotion.id) : null;
    }

    /**
     * Keeps null dates as null instead of passing them to DateFormatter.
     */
    private static String formatar(Date data) {
        return data != null ? DateFormatter.format(data) : null;
    }
}
