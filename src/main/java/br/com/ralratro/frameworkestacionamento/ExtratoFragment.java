/*
 * Shows a list of ExtratoItem rows read from the "extrato" parcelable list in the fragment
 * arguments. onCreate builds the adapter from that list. onCreateView inflates a custom layout
 * whose ListView has to keep the android.R.id.list id that ListFragment looks up. A tapped row is
 * passed as its ExtratoItem to the host activity, which onAttach requires to implement
 * OnExtratoItemListener.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapter.ExtratoArrayAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public final class ExtratoFragment extends ListFragment {

    public interface OnExtratoItemListener {
        public void onExtratoItemSelected(ExtratoItem extratoItem);
    }

    private ExtratoArrayAdapter adapter;
    private OnExtratoItemListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments have to be set with this key before the fragment is created; without
        // arguments getArguments returns null and this line throws.
        ArrayList<ExtratoItem> itens = args.getParcelableArrayList("extrato");
        adapter = new ExtratoArrayAdapter(getActivity(), itens);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.extrato_frag, container, false);
        ListView lv = view.findViewById(android.R.id.list);
        // Turns off the scrolling cache, so rows are drawn live while the list scrolls.
        lv.setScrollingCacheEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before any row can be clicked, so listener is set by the time
            // onListItemClick uses it.
            listener = (OnExtratoItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnExtratoItemListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ExtratoItem extratoItem = adapter.getItemAt(position);
        listener.onExtratoItemSelected(extratoItem);
    }
}
