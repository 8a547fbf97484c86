/*
 * Turns ExtratoEntry objects into statement rows, reusing a recycled row view when the list offers
 * one. Unlike the NEPOS rows, the date is formatted by DateFormatter and the amount is a number
 * printed with two decimals.
 */
package br.com.ralratro.frameworkestacionamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ExtratoEntry;
import br.com.ralratro.frameworkestacionamento.util.DateFormatter;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

/**
 * WPS statement rows: payment date and the amount paid.
 */
public class ExtratoListAdapter extends ArrayAdapter<ExtratoEntry> {

    public ExtratoListAdapter(Context context, ArrayList<ExtratoEntry> extratos) {
        super(context, R.layout.models_item_extrato, extratos);
    }

    /**
     * Returns the entry through ArrayAdapter.getItem, with the same position range.
     */
    public ExtratoEntry getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is none to recycle, sized by the parent's layout rules
        // without attaching it.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.models_item_extrato, parent, false);
        // The amount uses String.format under the default locale, e.g. 7.5 gives "R$ 7.50" or "R$
        // 7,50" depending on that locale.
        ExtratoEntry extrato = getItem(position);
        ((TextView) view.findViewById(R.id.models_item_extrato_data)).setText(DateFormatter.format(extrato.dataPagamento));
        ((TextView) view.findViewById(R.id.models_item_extrato_valor)).setText("R$ " + String.format("%.02f", extrato.valorPago));
        return view;
    }
}
