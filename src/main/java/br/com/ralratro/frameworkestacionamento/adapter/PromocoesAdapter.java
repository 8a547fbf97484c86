/*
 * Turns ParkingPromotion objects into list rows showing only each promotion's title, reusing a
 * recycled row view when the list offers one.
 */
package br.com.ralratro.frameworkestacionamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

/**
 * Promotion rows: the promotion's title.
 */
public class PromocoesAdapter extends ArrayAdapter<ParkingPromotion> {

    public PromocoesAdapter(Context context, ArrayList<ParkingPromotion> promocoes) {
        super(context, R.layout.models_item_promocao, promocoes);
    }

    /**
     * Returns the promotion through ArrayAdapter.getItem, with the same position range.
     */
    public ParkingPromotion getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is none to recycle, sized by the parent's layout rules
        // without attaching it; the title is then set on either view.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.models_item_promocao, parent, false);
        ((TextView) view.findViewById(R.id.models_item_promocao_titulo)).setText(getItem(position).title);
        return view;
    }
}
