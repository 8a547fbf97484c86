/*
 * Shows the receipt for a paid parking ticket received in the intent as the Parcelable "ticket":
 * the ticket number, its text and, when set, its formatted exit time. A screen view is recorded
 * with the analytics tracker on each resume.
 */
package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

public class ComprovantePagamentoEstacionamentoActivity extends BaseActivity {

    private Ticket ticket;
    private TextView ticketNumberText;
    private TextView ticketText;
    private TextView exitTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comprovante_pagamento_estacionamento);
        setupToolbar(R.string.actionbar_comprovante);

        if(getIntent() != null) {
            // The extras are expected to carry the "ticket" Parcelable, because its fields are
            // read straight away below.
            ticket = getIntent().getExtras().getParcelable("ticket");

            ticketNumberText = findViewById(R.id.comprovante_numero_ticket);
            ticketText = findViewById(R.id.comprovante_texto);
            exitTimeText = findViewById(R.id.comprovante_hora_de_saida);

            ticketNumberText.setText(ticket.number);
            ticketText.setText(ticket.text);
            // Without an exitTime the exit-time view keeps whatever text the layout gives it.
            if(ticket.exitTime != null) exitTimeText.setText(DateFormatter.format(ticket.exitTime));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this,
                getApplication().getString(R.string.ga_comprovante_estacionamento), null);
    }
}
