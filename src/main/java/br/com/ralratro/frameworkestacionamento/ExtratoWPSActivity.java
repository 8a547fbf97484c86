/*
 * Loads the payment records for the client code held by MBFrameworkEstacionamento and lists them,
 * opening a receipt screen for the entry the user picks. onCreate and the refresh menu item both
 * go through carregarExtrato, which resets the layout and then starts a PaymentsRequest under a
 * cancelable progress dialog. The request answers through the ConnectionListener callbacks. Each
 * callback closes the dialog and then either shows the empty state or puts an ExtratoListFragment
 * built from the result into the list container. The request and the dialog are kept in fields so
 * that cancelling the dialog or destroying the screen can reach them.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.PaymentsRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoEntry;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoWPSActivity extends BaseActivity implements ConnectionListener, ExtratoListFragment.OnExtratoSelectionListener {

    /**
     * Last list received; it is replaced by each successful answer and handed to the fragment as
     * its arguments.
     */
    private ArrayList<ExtratoEntry> extratos;

    protected ProgressDialog progressDialog;
    /**
     * Request in flight, or null once it has been cancelled from the dialog or in onDestroy; each
     * call to iniciarCarregamento replaces it.
     */
    protected PaymentsRequest loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrato_estacionamento);
        setupToolbar(R.string.actionbar_comprovantes);

        extratos = new ArrayList<>();
        setEmptyText(R.string.nao_ha_pagamento_extrato);
        carregarExtrato();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_lista_extrato), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_bt_atualizar) {
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_lista_extrato), getString(R.string.ga_recarregar));
            carregarExtrato();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onExtratoSelected(ExtratoEntry extrato) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_lista_extrato), getString(R.string.ga_selecionar_recibo));
        Intent intent = new Intent(this, ReciboWPSActivity.class);
        intent.putExtra("recibo", extrato);
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        // Both callbacks close the dialog first, so it does not stay up after either a refresh or
        // a failure.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Unchecked cast of the result; a list of size 0 shows the empty-state text set in
        // onCreate instead of a fragment.
        extratos = (ArrayList<ExtratoEntry>) task.result;
        if (extratos.size() == 0) {
            showLayoutHidingOffline(null);
            showEmptyList(R.id.extrato_wrapper_layout);
        } else {
            // Each refresh builds a new fragment that replaces the previous one in
            // extrato_lista_frag, with the list stored under the key "extrato".
            final ExtratoListFragment fragment = new ExtratoListFragment();

            Bundle args = new Bundle();
            args.putParcelableArrayList("extrato", extratos);
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.extrato_lista_frag, fragment);

            // The answer may come after the screen saved its state (user away): the list is still
            // shown on return.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // On any error the list area shows the same empty-state text as an empty answer.
        showEmptyList(R.id.extrato_wrapper_layout);
    }

    private void carregarExtrato() {
        // Called before every load, so the state left by an earlier answer (empty message, hidden
        // layout) is reset first.
        showLayoutHidingOffline(R.id.extrato_wrapper_layout);
        hideEmptyList();

        iniciarCarregamento();
    }

    private void iniciarCarregamento() {
        final String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        loadTask = new PaymentsRequest(this, this, codigoCliente);
        loadTask.start();

        // Cancelling the dialog with the back key cancels the request and clears the field, so
        // onDestroy then has nothing left to stop.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.carregando), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The cancelled request will not close the progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

}
