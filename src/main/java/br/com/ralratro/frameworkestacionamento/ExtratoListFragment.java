/*
 * Shows ExtratoEntry rows read from the "extrato" parcelable list in the fragment arguments and
 * reports a tapped entry to the host activity. onAttach requires that host to implement
 * OnExtratoSelectionListener. Each onResume puts the list in single-choice mode. If
 * selectionPending is true, onResume also scrolls to savedPosition once, unless that position is
 * invalid, and then clears the flag.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapter.ExtratoListAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoEntry;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public final class ExtratoListFragment extends ListFragment {

    public interface OnExtratoSelectionListener {
        public void onExtratoSelected(ExtratoEntry extrato);
    }
    private ExtratoListAdapter adapter;
    private OnExtratoSelectionListener listener;
    /**
     * When true, the next onResume restores savedPosition and then resets this to false.
     */
    private boolean selectionPending;
    /**
     * Row to restore; AdapterView.INVALID_POSITION (-1) means there is none, and the restore is
     * skipped.
     */
    private int savedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ArrayList<ExtratoEntry> extratos = args.getParcelableArrayList("extrato");
        adapter = new ExtratoListAdapter(getActivity(), extratos);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume because getListView needs the created view; single choice lets one
        // tapped row stay checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if(selectionPending) {
            if (savedPosition != AdapterView.INVALID_POSITION) {
                setSelection(savedPosition);
            }
            // Cleared even when the position was invalid, so a restore is attempted only once.
            selectionPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same extrato_frag layout as ExtratoFragment, so the list inside it has to keep
        // the android.R.id.list id.
        View view = inflater.inflate(R.layout.extrato_frag, container, false);
        ListView lv = view.findViewById(android.R.id.list);
        lv.setScrollingCacheEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnExtratoSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnExtratoSelectionListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter maps the clicked position to its entry, which the host receives as is.
        ExtratoEntry extrato = adapter.getItemAt(position);
        listener.onExtratoSelected(extrato);
    }

}
