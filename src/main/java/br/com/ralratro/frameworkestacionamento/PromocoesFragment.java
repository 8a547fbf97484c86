/*
 * Lists the ParkingPromotion entries passed in the "promocoesEstacionamento" parcelable list
 * argument and reports a tapped promotion to the host activity. onAttach requires that host to
 * implement OnPromocaoSelectedListener. onCreate builds the adapter before any view exists, and
 * onCreateView inflates the promotions layout around the standard android.R.id.list.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapter.PromocoesAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public final class PromocoesFragment extends ListFragment {

	public interface OnPromocaoSelectedListener {
		public void onPromocaoSelected(ParkingPromotion promocao);
	}
	private PromocoesAdapter adapter;
	private OnPromocaoSelectedListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// This key differs from the "extrato" key used by the other list fragments; missing
		// arguments make getArguments return null and this line throw.
		ArrayList<ParkingPromotion> promocoes = args.getParcelableArrayList("promocoesEstacionamento");
		adapter = new PromocoesAdapter(getActivity(), promocoes);
		setListAdapter(adapter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
													 Bundle savedInstanceState) {
		// The layout has to contain a ListView with android.R.id.list, or ListFragment cannot
		// attach the adapter.
		View view = inflater.inflate(R.layout.lista_promocoes_estacionamento_frag, container, false);
		ListView lv = view.findViewById(android.R.id.list);
		lv.setScrollingCacheEnabled(false);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnPromocaoSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPromocaoSelectedListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Looked up in the adapter, so the position has to match the list built in onCreate.
		ParkingPromotion promocao = adapter.getItemAt(position);
		this.listener.onPromocaoSelected(promocao);
	}

}
