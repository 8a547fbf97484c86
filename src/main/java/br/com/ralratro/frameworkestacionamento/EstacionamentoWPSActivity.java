/*
 * Lets the user look up a WPS parking ticket, optionally with a discount supplied by the launching
 * intent, and opens the payment screen with the result. onCreate turns the id_desconto and
 * nome_desconto extras into a ParkingPromotion that is kept for the life of the screen. Every
 * lookup, from the button or the scanner, sends that promotion along. consultarTicket requires
 * exactly 12 characters and starts a TicketValidationRequest that reports back to this activity.
 * If the server answers with code -1003, the error callback sets erroDesconto and repeats the
 * lookup without a promotion, and the success callback then passes that flag to the payment
 * screen. onResume clears the flag, so each visit tries the discount again.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.frameworkestacionamento.conexao.TicketValidationRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import java.math.BigDecimal;

public class EstacionamentoWPSActivity extends EstacionamentoActivity implements ConnectionListener {

    private EditText campoNumeroTicket;
    /**
     * Holds the latest validation request; both callbacks also require it to be non-null before
     * sending metrics.
     */
    private TicketValidationRequest consultaTask;
    /**
     * True once applying the discount has failed during this visit. It stops the success callback
     * from attaching the promotion and is passed on to the payment screen.
     */
    private boolean erroDesconto = false;
    /**
     * Null unless a positive discount id arrived; otherwise it is sent with each lookup.
     */
    private ParkingPromotion descontoAplicado;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            int idDesconto = i.getIntExtra("id_desconto", 0);
            String nomeDesconto = i.getStringExtra("nome_desconto");
            // A missing id reads as 0, so only a positive id creates a discount. The name is
            // copied only when it is given and not empty.
            if (idDesconto > 0) {
                descontoAplicado = new ParkingPromotion();
                descontoAplicado.id = idDesconto;
                if (nomeDesconto != null && !nomeDesconto.isEmpty()) {
                    descontoAplicado.title = nomeDesconto;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each return to the screen, so a discount failure on an earlier visit does not
        // suppress the discount now.
        erroDesconto = false;
    }

    @Override
    final void loadContent() {
        campoNumeroTicket = findViewById(R.id.estacionamento_numero_ticket);
        // Caps typed input at 12 characters, the only length validarNumeroTicket accepts.
        campoNumeroTicket.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        Button botaoScanner = findViewById(R.id.estacionamento_scanner_ticket);
        botaoScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AnalyticsTracker.trackAction(EstacionamentoWPSActivity.this, getString(R.string.ga_estacionamento), getString(R.string.ga_escanear_codigo_barras));
                // The decoded text comes back through handleBarcode.
                startBarcodeScanner(1679);
            }
        });

        Button botaoConsultar = findViewById(R.id.estacionamento_consultar_ticket);
        botaoConsultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Sends the intent's discount, or null when none was given.
                consultarTicket(descontoAplicado);
            }
        });
    }

    @Override
    final String getCardNumber() {
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        // Looks up the saved card by the client code, not by a NEPOS code.
        return ApiKeyHelper.getWpsCardNumber(this, frameworkEstacionamento.getCodigoCliente());
    }

    @Override
    final void openReceipts() {
        Intent i = new Intent(getApplicationContext(), ExtratoWPSActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    final void deleteCard() {
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        ApiKeyHelper.deleteWpsCard(this, frameworkEstacionamento.getCodigoCliente());
        supportInvalidateOptionsMenu();
        showMessage(getString(R.string.dados_cartao_apagados_sucesso));
        AnalyticsTracker.trackAction(this, getString(R.string.ga_estacionamento), getString(R.string.ga_cartao_credito_estacionamento_apagado));
    }

    @Override
    final void handleBarcode(String barcode) {
        // The scanned text replaces the field and is looked up at once with the current discount;
        // the 12-character validation still applies.
        campoNumeroTicket.setText(barcode);
        consultarTicket(descontoAplicado);
    }

    @Override
    final void setupViews() {

        ImageView logotipoWPS = findViewById(R.id.poweredbyView);
        logotipoWPS.setImageDrawable(getDrawable(R.drawable.ico_estacionamento_powered_wps));
    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Ticket ticket = (Ticket) task.result;
        // Overwrites the number on the returned ticket with the field text, so the payment screen
        // and the metrics use what was entered.
        ticket.number = campoNumeroTicket.getText().toString();

        // Runs only while no discount failure has been recorded. The promotion is attached to the
        // ticket. Equal exit and entry times, including both null since Objects.equals is used,
        // flag the discount as failed, and a non-zero amount clears the flag. A zero or null
        // amount with different times leaves the flag as it was.
        if (!erroDesconto && descontoAplicado != null) {
            ticket.promotion = descontoAplicado;
            if (java.util.Objects.equals(ticket.exitTime, ticket.entryTime)) {
                erroDesconto = true;
            } else if (ticket.getAmount() != null && ticket.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                erroDesconto = false;
            }
        }

        // The extra analytics value is the promotion id, or null when the ticket carries no
        // promotion.
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), getString(R.string.ga_sucesso_ao_consultar_ticket), null, campoNumeroTicket.getText() + "", ticket.promotion != null ? String.valueOf(ticket.promotion.id) : null);

        if (consultaTask != null && MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
            new MetricsRequest(this, task, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.number).start();
        }

        Intent i = new Intent(this, PagarTicketWPSActivity.class);
        i.putExtra("ticket", ticket);
        // The error extra is added only when true, so in the normal case the payment screen
        // receives no such key.
        if (erroDesconto) {
            i.putExtra("erroAoAplicarDesconto", erroDesconto);
        }

        if (descontoAplicado != null) {
            // The discount name is sent whenever a discount exists, even after it failed; it is
            // null if the intent gave no name.
            i.putExtra("nomeDesconto", descontoAplicado.title);
        }

        startActivity(i);
        campoNumeroTicket.setText("");
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Errors from any other task type only close the dialog.
        if (task instanceof TicketValidationRequest) {
            String message = getString(R.string.erro_conexao_consultar_ticket);
            String labelErroAnalytics = getString(R.string.ga_erro_ao_consultar_ticket);
            Ticket ticket = ((TicketValidationRequest)task).ticket;

            if (task.error.code == -1003) {
                // Discount could not be applied: query again without it
                erroDesconto = true;
                // Passing null starts a fresh request with its own progress dialog. The flag stays
                // true until onResume, and the return skips the user message and metrics for this
                // first failure.
                consultarTicket(null);
                AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), labelErroAnalytics, task.error.getErrorMessage(), campoNumeroTicket.getText() + "", null);
                return;
            } else {
                // The server text replaces the generic message unless it is empty or the code is
                // -500. Code -422 also switches the analytics label, so -422 with a non-empty
                // message shows that message and logs the validation-error label.
                if (!task.error.getErrorMessage().isEmpty() && task.error.code != -500) {
                    message = task.error.getErrorMessage();
                }
                if (task.error.code == -422) {
                    labelErroAnalytics = getString(R.string.ga_erro_ao_validar_ticket);
                }
            }

            if (consultaTask != null && MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                MetricsRequest metricsRequest = new MetricsRequest(this, task, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), campoNumeroTicket.getText().toString());
                metricsRequest.hasError = true;
                metricsRequest.errorLabel = message;
                metricsRequest.start();
            }

            showMessage(message);
            // The promotion id comes from the ticket the failed request sent, so it reflects
            // whether the discount was included in that request.
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), labelErroAnalytics, task.error.getErrorMessage(), campoNumeroTicket.getText() + "", ticket.promotion != null ? String.valueOf(ticket.promotion.id) : null);
        }
    }

    /**
     * Builds a fresh Ticket each call, holding the field text and the given promotion; null sends
     * no discount.
     */
    private void consultarTicket(ParkingPromotion desconto) {
        String numeroTicket = campoNumeroTicket.getText().toString();
        if (!validarNumeroTicket(numeroTicket)) return;

        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), getString(R.string.ga_consultar_ticket), null, campoNumeroTicket.getText() + "");
        progressDialog = ProgressDialog.show(this, null, getString(R.string.consultando), true);
        progressDialog.setCancelable(false);

        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);

        Ticket ticket = new Ticket();
        ticket.number = campoNumeroTicket.getText().toString();
        ticket.promotion = desconto;
        consultaTask = new TicketValidationRequest(this, this, ticket, frameworkEstacionamento.getCodigoCliente());
        consultaTask.start();
    }

    private boolean validarNumeroTicket(String numeroTicket) {
        boolean ticketValido = true;
        // Requires exactly 12 characters: 11 or 13 shows the WPS format message and no request is
        // made.
        if (numeroTicket.length() != 12) {
            showMessage(getString(R.string.numero_ticket_incorreto_wps));
            ticketValido = false;
        }
        return ticketValido;
    }
}
