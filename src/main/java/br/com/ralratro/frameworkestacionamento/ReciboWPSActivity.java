/*
 * Fills a WPS payment receipt from a parcelled ExtratoEntry. Amounts are formatted to two decimals
 * and dates go through DateFormatter. The discount, CPF/CNPJ, RPS, authorization, verification,
 * NFS-e number and NSU rows and the invoice button are shown only when their value is present. The
 * invoice button tracks an event and opens ExibirSiteActivity with the invoice URL.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoEntry;
import br.com.ralratro.frameworknepos.R;

public class ReciboWPSActivity extends BaseActivity {
    /**
     * Set only in onCreate but read again in abrirNotaFiscal.
     */
    private ExtratoEntry receipt;
    private TextView ticketNumber;
    private TextView amountPaid;
    private TextView entryDate;
    private TextView paymentDate;
    private TextView cnpjEstablishment;
    private TextView cpfCnpj;
    private TextView rps;
    private TextView originalValue;
    private TextView discountValue;
    private TextView nfseNumber;
    private TextView nsu;
    private TextView authorizationCode;
    private TextView verificationCode;
    private LinearLayout discountWrapper;
    private LinearLayout rpsWrapper;
    private LinearLayout cpfCnpjWrapper;
    private LinearLayout nfseNumberWrapper;
    private LinearLayout nsuWrapper;
    private LinearLayout authorizationWrapper;
    private LinearLayout verificationWrapper;

    private Button qrCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recibo_wps);
        setupToolbar(R.string.actionbar_comprovante);

        ticketNumber = findViewById(R.id.recibo_numero_ticket);
        amountPaid = findViewById(R.id.recibo_valor_pago);
        entryDate = findViewById(R.id.recibo_data_entrada);
        paymentDate = findViewById(R.id.recibo_data_pagamento);
        cnpjEstablishment = findViewById(R.id.recibo_cnpj_estabelecimento);
        cpfCnpj = findViewById(R.id.recibo_cpf_cnpj);
        rps = findViewById(R.id.recibo_rps);
        originalValue = findViewById(R.id.recibo_valor_original);
        discountValue = findViewById(R.id.recibo_valor_desconto);
        nfseNumber = findViewById(R.id.recibo_nfse_numero);
        nsu = findViewById(R.id.recibo_nsu);
        authorizationCode = findViewById(R.id.recibo_cod_autorizacao);
        verificationCode = findViewById(R.id.recibo_nfse_cod_verificacao);
        qrCodeButton = findViewById(R.id.btn_recibo_nfse_qr_code);

        discountWrapper = findViewById(R.id.wrapper_desconto);
        rpsWrapper = findViewById(R.id.wrapper_recibo_rps);
        cpfCnpjWrapper = findViewById(R.id.wrapper_recibo_cpf_cnpj);
        nfseNumberWrapper = findViewById(R.id.wrapper_recibo_nfse_numero);
        nsuWrapper = findViewById(R.id.wrapper_recibo_nsu);
        authorizationWrapper = findViewById(R.id.wrapper_recibo_cod_autorizacao);
        verificationWrapper = findViewById(R.id.wrapper_recibo_nfse_cod_verificacao);

        Intent intent = getIntent();

        if (intent != null) {
            // The "recibo" extra must be present, since its fields are read below without a null
            // check.
            receipt = intent.getParcelableExtra("recibo");

            ticketNumber.setText(receipt.numeroTicket);
            // String.format uses the device's default locale, so 12.5 shows as "R$ 12,50" under
            // Portuguese and as "R$ 12.50" under English.
            amountPaid.setText("R$ " + String.format("%.02f", receipt.valorPago));
            entryDate.setText(DateFormatter.format(receipt.dataEntrada));
            paymentDate.setText(DateFormatter.format(receipt.dataPagamento));
            cnpjEstablishment.setText(receipt.cnpjEstabelecimento);

            // The discount row is shown only for a positive discount. Nothing here sets it GONE,
            // so otherwise it keeps the visibility the layout gives it.
            if (receipt.valorDesconto > 0) {
                // The original price is rebuilt as paid plus discount, for example 8.0 + 2.0 =
                // 10.0, shown as "R$ 10,00" under Portuguese.
                float original = receipt.valorPago + receipt.valorDesconto;

                discountValue.setText("R$ " + String.format("%.02f", receipt.valorDesconto));
                originalValue.setText("R$ " + String.format("%.02f", original));
                discountWrapper.setVisibility(View.VISIBLE);
            }

            // Besides null and empty, the string "0" also counts as no CPF/CNPJ and hides the row.
            if (receipt.cpfCnpj != null && !receipt.cpfCnpj.isEmpty() && !"0".equals(receipt.cpfCnpj)) {
                cpfCnpj.setText(receipt.cpfCnpj);
                cpfCnpjWrapper.setVisibility(View.VISIBLE);
            } else {
                cpfCnpjWrapper.setVisibility(View.GONE);
            }

            fillOptionalField(receipt.rps, rps, rpsWrapper);
            fillOptionalField(receipt.codigoAutorizacao, authorizationCode, authorizationWrapper);
            fillOptionalField(receipt.codigoVerificacao, verificationCode, verificationWrapper);
            fillOptionalField(receipt.numeroNfse, nfseNumber, nfseNumberWrapper);
            fillOptionalField(receipt.nsu, nsu, nsuWrapper);

            // The button appears only with a non-empty URL, which abrirNotaFiscal then passes on.
            if (receipt.urlNotaFiscal != null && !receipt.urlNotaFiscal.isEmpty()) {
                qrCodeButton.setVisibility(View.VISIBLE);
            } else {
                qrCodeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getApplication().getString(R.string.ga_extrato), null);
    }

    /**
     * Non-empty values set the text and show the row. Null or empty values only hide the row and
     * leave the text as the layout had it.
     */
    private static void fillOptionalField(String value, TextView view, LinearLayout wrapper) {
        if (value != null && !value.isEmpty()) {
            view.setText(value);
            wrapper.setVisibility(View.VISIBLE);
        } else {
            wrapper.setVisibility(View.GONE);
        }
    }

    public void abrirNotaFiscal(View view) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_extrato),
                getString(R.string.ga_ver_nota_fiscal), null, null);

        Intent intent = new Intent(this, ExibirSiteActivity.class);
        // The invoice URL goes to ExibirSiteActivity under the "url" key.
        intent.putExtra("url", receipt.urlNotaFiscal);
        startActivity(intent);
    }
}
