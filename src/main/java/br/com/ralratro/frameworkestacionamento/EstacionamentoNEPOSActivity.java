/*
 * Lets the user look up a NEPOS parking ticket by typed number or scanned QR code, then hands the
 * found ticket to the payment screen. loadContent first checks that the framework singleton holds
 * a token, a code and a key. If any of them is null, it opens the intervention screen for a result
 * and wires the buttons only after that screen returns RESULT_OK. Each lookup goes through
 * consultarTicket, which validates the field, shows a non-cancelable progress dialog and starts a
 * ConsultaTicketTask with this activity as its listener. The task answers through the success or
 * error callback; both close the dialog, record analytics and send a MetricsRequest when a
 * tracking id is set.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConsultaTicketTask;
import br.com.ralratro.frameworkestacionamento.conexao.MetricsRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.ApiKeyHelper;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNEPOS;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.vision.barcode.Barcode;

public class EstacionamentoNEPOSActivity extends EstacionamentoActivity implements ConnectionListener{

    /**
     * Assigned only in loadContent's credentialed branch, yet the lookup method and both callbacks
     * read it, so they rely on that branch having run.
     */
    private EditText campoNumeroTicket;
    /**
     * Static, so every instance shares it; scanner lookups send this query type, while the consult
     * button sends tipoConsulta instead.
     */
    private static int tipoConsultaPadrao = 1;
    private static int tipoConsulta;
    /**
     * Created anew by each consultarTicket call, and closed by either callback or by onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept so onDestroy can cancel a lookup that is still running.
     */
    private ConsultaTicketTask consultaTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) loadContent();
            else if (resultCode == RESULT_CANCELED) finish();
        }
    }

    @Override
    final void loadContent() {

        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);

        // A null token, code or key sends the user to the intervention screen instead of wiring
        // the buttons, so campoNumeroTicket stays unset until onActivityResult reloads.
        if (frameworkEstacionamento.getTokenNEPOS() == null || frameworkEstacionamento.getCodigoNEPOS() == null || frameworkEstacionamento.getChaveNEPOS() == null) {
            abrirIntervencao();
        } else {
            campoNumeroTicket = findViewById(R.id.estacionamento_numero_ticket);
            Button botaoConsultar = findViewById(R.id.estacionamento_consultar_ticket);
            botaoConsultar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    consultarTicket(tipoConsulta);
                }
            });

            Button botaoScanner = findViewById(R.id.estacionamento_scanner_ticket);
            botaoScanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Restricts the scanner to QR codes; the decoded text comes back through
                    // handleBarcode.
                    startBarcodeScanner(Barcode.QR_CODE);
                }
            });
        }
    }

    @Override
    final String getCardNumber() {
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        return ApiKeyHelper.getNeposCardNumber(this, frameworkEstacionamento.getCodigoNEPOS());
    }

    @Override
    final void openReceipts() {
        Intent i = new Intent(getApplicationContext(), ExtratoNEPOSActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    final void deleteCard() {
        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);
        ApiKeyHelper.deleteNeposCard(this, frameworkEstacionamento.getCodigoNEPOS());
        supportInvalidateOptionsMenu();
        showMessage(getString(R.string.dados_cartao_apagados_sucesso));
        AnalyticsTracker.trackAction(this, getString(R.string.ga_estacionamento), getString(R.string.ga_cartao_credito_estacionamento_apagado));
    }

    @Override
    final void setupViews() {
        ImageView logotipoNepos = findViewById(R.id.poweredbyView);
        logotipoNepos.setImageDrawable(getDrawable(R.drawable.ico_estacionamento_powered_nepos));
    }

    @Override
    protected final void handleBarcode(String barcode) {
        // A null or empty scan keeps whatever was already typed, but the lookup still runs with
        // the default type; if the field is empty as well, validation stops it with a message.
        if (barcode != null && barcode.length() > 0) {
            campoNumeroTicket.setText(barcode);
        }
        consultarTicket(tipoConsultaPadrao);
    }

    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), getString(R.string.ga_sucesso_ao_consultar_ticket), null, campoNumeroTicket.getText() + "");
        // The task result is cast to TicketNEPOS, and the metrics request reports that ticket's
        // number rather than the typed text.
        TicketNEPOS ticketNEPOS = (TicketNEPOS) task.result;

        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
            new MetricsRequest(this, task, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoNEPOS(), ticketNEPOS.number).start();
        }

        Intent i = new Intent(this, PagarTicketNEPOSActivity.class);
        i.putExtra("ticketNEPOS", ticketNEPOS);
        startActivity(i);
        // Cleared after the payment screen starts, so the field is empty when the user comes back.
        campoNumeroTicket.setText("");
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Message choice by error code: -500 and unlisted codes keep the generic connection text,
        // -422 uses the server message unless it is empty, and -401 uses the expired-session text.
        // For example, -422 with an empty message still shows the generic text.
        String message = getString(R.string.erro_conexao_consultar_ticket);
        if (task.error.code != -500) {
            if (task.error.code == -422) {
                if (!task.error.getErrorMessage().equalsIgnoreCase("")) {
                    message = task.error.getErrorMessage();
                }
            } else if (task.error.code == -401) {
                message = getString(R.string.erro_sessao_expirada);
            }
        }

        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
            // No ticket came back on this path, so the metrics report the typed number instead.
            MetricsRequest metricsRequest = new MetricsRequest(this, task, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoNEPOS(), campoNumeroTicket.getText().toString());
            metricsRequest.hasError = true;
            metricsRequest.errorLabel = message;
            metricsRequest.start();
        }

        showMessage(message);
        // Analytics receives the raw server message even when a different text was shown to the
        // user.
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), getString(R.string.ga_erro_ao_consultar_ticket), task.error.getErrorMessage(), campoNumeroTicket.getText() + "");
    }

    private boolean validarNumeroTicket(String numeroTicket) {
        // Rejects only an empty number, with a message; any other length goes on to the server.
        boolean ticketValido = true;
        if (numeroTicket.length() == 0) {
            showMessage(getString(R.string.numero_ticket_vazio));
            ticketValido = false;
        }
        return ticketValido;
    }

    private void abrirIntervencao() {
        Intent i = new Intent(this, IntervencaoNEPOSActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started for a result so that onActivityResult can reload or finish, depending on how the
        // intervention ended.
        startActivityForResult(i, 1002);
    }

    /**
     * Every lookup path ends here. A failed validation returns before the dialog or the task
     * exist, so no callback runs for it.
     */
    private void consultarTicket(int tipo) {
        String numeroTicket = campoNumeroTicket.getText().toString();
        if (!validarNumeroTicket(numeroTicket)) return;
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_estacionamento), getString(R.string.ga_consultar_ticket), null, campoNumeroTicket.getText() + "");
        progressDialog = ProgressDialog.show(this, null, getString(R.string.consultando), true);
        progressDialog.setCancelable(false);

        final MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(this);

        // Builds a new task for each lookup; the field keeps only the latest one, which is the one
        // onDestroy cancels.
        consultaTask = new ConsultaTicketTask(this, this);
        consultaTask.codigo = frameworkEstacionamento.getCodigoNEPOS();
        consultaTask.token = frameworkEstacionamento.getTokenNEPOS();
        consultaTask.numeroTicket = numeroTicket;
        consultaTask.tipoConsulta = tipo;
        consultaTask.start();
    }

    @Override
    public void onDestroy() {
        if (consultaTask != null) {
            consultaTask.cancel(true);
            consultaTask = null;
        }
        // The cancelled request will not close the progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
