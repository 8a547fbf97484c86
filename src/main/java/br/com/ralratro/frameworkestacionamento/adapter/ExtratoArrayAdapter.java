/*
 * Turns ExtratoItem objects into statement rows, reusing a recycled row view when the list offers
 * one. Date, time and amount are shown as received strings, with no parsing or formatting.
 */
package br.com.ralratro.frameworkestacionamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

/**
 * NEPOS statement rows: payment date and time, and the amount paid.
 */
public class ExtratoArrayAdapter extends ArrayAdapter<ExtratoItem> {

    public ExtratoArrayAdapter(Context context, ArrayList<ExtratoItem> itens) {
        super(context, R.layout.models_item_extrato, itens);
    }

    /**
     * Returns the item through ArrayAdapter.getItem, with the same position range.
     */
    public ExtratoItem getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is none to recycle; passing parent with false sizes it by
        // the parent's layout rules without attaching it.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.models_item_extrato, parent, false);
        // Date and time are joined with one space, and "R$ " is put before amountPaid as is, with
        // no number formatting.
        ExtratoItem item = getItem(position);
        ((TextView) view.findViewById(R.id.models_item_extrato_data)).setText(item.paymentDate + " " + item.paymentTime);
        ((TextView) view.findViewById(R.id.models_item_extrato_valor)).setText("R$ " + item.amountPaid);
        return view;
    }
}
