/*
 * Fills a receipt screen from a parcelled ExtratoItem. Each field goes straight into its view,
 * dates are joined with their times, and amounts get a currency prefix. The address row and the
 * invoice button appear only when their text is non-empty. The invoice button's handler tracks an
 * event and opens NFEActivity with the full invoice text.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworknepos.R;

/**
 * Shows an ExtratoItem passed under "recibo". The receiptLoaded flag decides whether it is tracked
 * as a payment receipt or as a statement entry.
 */
public class ReciboNEPOSActivity extends BaseActivity {
    /**
     * Set only in onCreate but read again in onResume and verNFECompleta, so both of those assume
     * the "recibo" extra was loaded.
     */
    private ExtratoItem receipt;

    private TextView cardHighlight;
    private TextView exitByHighlight;

    private TextView establishmentName;
    private TextView establishmentAddress;
    private TextView establishmentCcm;
    private TextView establishmentCnpj;
    private TextView establishmentIe;
    private TextView rps;
    private TextView series;
    private TextView operator;
    private TextView card;
    private TextView barcode;
    private TextView paymentDate;
    private TextView entryDate;
    private TextView exitUntil;
    private TextView totalPeriod;
    private TextView amountPaid;
    private TextView totalAmount;
    private TextView paymentGateway;
    private TextView transactionId;
    private TextView authorizationNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recibo_nepos);
        setupToolbar(R.string.actionbar_comprovante);

        cardHighlight = findViewById(R.id.recibo_nepos_cartao_destaque);
        exitByHighlight = findViewById(R.id.recibo_nepos_saida_ate_destaque);

        establishmentName = findViewById(R.id.recibo_nepos_nome_estabelecimento);
        establishmentAddress = findViewById(R.id.recibo_nepos_endereco_estabelecimento);
        establishmentCcm = findViewById(R.id.recibo_nepos_ccm_estabelecimento);
        establishmentCnpj = findViewById(R.id.recibo_nepos_cnpj_estabelecimento);
        establishmentIe = findViewById(R.id.recibo_nepos_ie_estabelecimento);
        rps = findViewById(R.id.recibo_nepos_rps);
        series = findViewById(R.id.recibo_nepos_serie);
        operator = findViewById(R.id.recibo_nepos_operador);
        card = findViewById(R.id.recibo_nepos_cartao);
        barcode = findViewById(R.id.recibo_nepos_cod_barras);
        paymentDate = findViewById(R.id.recibo_nepos_data_pagamento);
        entryDate = findViewById(R.id.recibo_nepos_data_entrada);
        exitUntil = findViewById(R.id.recibo_nepos_saida_ate);
        totalPeriod = findViewById(R.id.recibo_nepos_periodo_total);
        amountPaid = findViewById(R.id.recibo_nepos_valor_pago);
        totalAmount = findViewById(R.id.recibo_nepos_valor_total);
        paymentGateway = findViewById(R.id.recibo_nepos_gate2all);
        transactionId = findViewById(R.id.recibo_nepos_tid);
        authorizationNumber = findViewById(R.id.recibo_nepos_numero_autorizacao);


        Intent intent = getIntent();

        if (intent != null) {
            // The "recibo" extra must be present, since its fields are read below without a null
            // check.
            receipt = intent.getParcelableExtra("recibo");

            // The card number and the exit limit each appear twice: once in the highlighted header
            // and again in the detail rows set further down.
            cardHighlight.setText(receipt.cardNumber);
            exitByHighlight.setText(receipt.exitUntil);

            establishmentName.setText(receipt.establishmentName);
            // A null or empty address hides the row with GONE, so no blank line takes up space.
            if (receipt.establishmentAddress != null && !receipt.establishmentAddress.isEmpty()) {
                establishmentAddress.setText(receipt.establishmentAddress);
                establishmentAddress.setVisibility(View.VISIBLE);
            } else {
                establishmentAddress.setVisibility(View.GONE);
            }

            establishmentCcm.setText(receipt.ccm);
            establishmentCnpj.setText(receipt.establishmentCnpj);
            establishmentIe.setText(receipt.establishmentIe);
            rps.setText(receipt.rpsNumber);
            series.setText(receipt.series);
            operator.setText(receipt.operator);
            card.setText(receipt.cardNumber);
            barcode.setText(receipt.barcode);

            // Date and time are joined with one space, each shown as received with no formatting.
            paymentDate.setText(receipt.paymentDate + " " + receipt.paymentTime);
            entryDate.setText(receipt.entryDate + " " + receipt.entryTime);
            exitUntil.setText(receipt.exitUntil);
            totalPeriod.setText(receipt.totalPeriod);

            // The amount is appended after the currency prefix as given, with no number
            // formatting.
            amountPaid.setText("R$ " + receipt.amountPaid);
            totalAmount.setText("R$ " + receipt.total);
            paymentGateway.setText(receipt.gatewayName);

            // The tid and the authorization code are inserted as arguments of formatted string
            // resources, which supply the label text around them.
            transactionId.setText(getString(R.string.recibo_tid, receipt.tid));
            authorizationNumber.setText(getString(R.string.recibo_numero_autorizacao, receipt.authorizationCode));

            // The button appears only with a non-empty invoice text, which NFEActivity needs since
            // it trims that text.
            if (receipt.fullNfeReceipt != null && !receipt.fullNfeReceipt.isEmpty()) {
                findViewById(R.id.bt_ver_nfe).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.bt_ver_nfe).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from NFEActivity reports this screen again under the
        // same name.
        if (receipt.receiptLoaded)
            AnalyticsTracker.trackScreen(this, getString(R.string.ga_comprovante_estacionamento), null);
        else
            AnalyticsTracker.trackScreen(this, getString(R.string.ga_extrato), null);

    }

    /**
     * Handler for the NFe button. The same receiptLoaded flag picks the event category.
     */
    public void verNFECompleta(View v) {
        if (receipt.receiptLoaded) {
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_comprovante_estacionamento),
                    getString(R.string.ga_ver_nota_fiscal), null, null);
        } else {
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_extrato),
                    getString(R.string.ga_ver_nota_fiscal), null, null);
        }

        // Uses the application context to start NFEActivity, passing the full invoice text that
        // made the button visible.
        Intent intent = new Intent(getApplicationContext(), NFEActivity.class);
        intent.putExtra("nfe", receipt.fullNfeReceipt);
        startActivity(intent);
    }
}
