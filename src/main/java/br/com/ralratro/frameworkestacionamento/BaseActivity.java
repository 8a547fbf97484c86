/*
 * Base activity for this module's screens. It applies the app theme, makes the toolbar's up arrow
 * close the screen, and offers helpers that show or hide an empty-list panel, an offline panel and
 * a waiting layout by view id. The helpers look views up in the current content view, so a
 * subclass calls them only after setting a layout that holds those ids. showEmptyList first hides
 * the offline panel through showLayoutHidingOffline, then hides the optional waiting layout and
 * shows the empty-list panel.
 */
package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.componente.ToolbarCustomFont;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.snackbar.Snackbar;

public class BaseActivity extends AppCompatActivity {

	static String logTag = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views inflated after this call, such as a subclass's setContentView, use this theme.
		setTheme(R.style.MBAppTheme);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation just closes this activity instead of starting a parent screen; returning
		// true marks the event as handled.
		finish();
		return true;
	}

	protected final void setupToolbar(final int tituloResId) {
		ToolbarCustomFont toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(tituloResId);
			setSupportActionBar(toolbar);
			// Not null here, because the toolbar was installed as the action bar on the line
			// above.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			Log.e(logTag, "Não foi possivel configurar a toolbar, pois ela está null");
		}
	}

	protected final void hideEmptyList() {
		findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
	}

	protected final void showEmptyList(final Integer layoutEmEspera) {
		showLayoutHidingOffline(null);
		// Null or 0 means there is no waiting layout to hide.
		if (layoutEmEspera != null && layoutEmEspera != 0) {
			findViewById(layoutEmEspera).setVisibility(View.GONE);
		}
		findViewById(R.id.lista_vazia_layout).setVisibility(View.VISIBLE);
	}

	protected final void setEmptyText(final int resid) {
		TextView txtView = findViewById(R.id.lista_vazia_texto);
		if (txtView != null) {
			txtView.setText(resid);
		}
	}

	protected final void showLayoutHidingOffline(final Integer layoutDown) {
		// Null or 0 skips showing a layout, so passing null only hides the offline panel, as
		// showEmptyList does.
		if (layoutDown != null && layoutDown != 0) {
			findViewById(layoutDown).setVisibility(View.VISIBLE);
		}
		View semConexaoLayout = findViewById(R.id.sem_internet_layout);
		if (semConexaoLayout != null) {
			semConexaoLayout.setVisibility(View.GONE);
		}
	}

	protected static void showSnackbar(final View view, final String message) {
		final Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
		// snackbar_text is the message TextView inside the Material Snackbar layout; allowing
		// three lines lets longer messages wrap instead of being cut.
		final TextView tv = sb.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		tv.setMaxLines(3);
		sb.show();
	}

}
