/*
 * Lists the payment receipts of the NEPOS client and opens a receipt when the user picks one.
 * carregarExtrato runs on create and from the refresh menu item. It shows the content, hides the
 * empty message and calls buscarExtrato, which starts a TransactionListRequest only when the
 * singleton has a non-empty NEPOS code. A non-empty result goes into a new ExtratoFragment as a
 * parcelable list argument; an empty list or an error shows the empty text instead. The user can
 * cancel the progress dialog, which cancels the request, and onDestroy does the same when the
 * screen closes.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.TransactionListRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.modelo.ExtratoItem;
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ExtratoNEPOSActivity extends BaseActivity implements ConnectionListener, ExtratoFragment.OnExtratoItemListener {

    /**
     * Created by buscarExtrato and closed by either callback, by the user or by onDestroy.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set to null once cancelled, so the cancel listener and onDestroy never cancel it twice.
     */
    protected TransactionListRequest extratoTask;

    private MBClienteNEPOS cliente;
    private ArrayList<ExtratoItem> recibos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrato_estacionamento);

        setupToolbar(R.string.actionbar_comprovantes);

        // A single instance for this screen, handed to every TransactionListRequest it starts.
        cliente = new MBClienteNEPOS();
        recibos = new ArrayList<>();

        // Set before the first load so any empty state has its text ready.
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
        int id = item.getItemId();

        if (id == R.id.menu_bt_atualizar) {
            AnalyticsTracker.trackAction(this, getString(R.string.ga_lista_extrato), getString(R.string.ga_recarregar));
            carregarExtrato();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }


        // The result is cast to a list of ExtratoItem, which replaces recibos.
        recibos = (ArrayList<ExtratoItem>) task.result;
        int qtdPagamentos = recibos.size();

        // With zero receipts, the empty text is shown and no fragment is created.
        if (qtdPagamentos == 0) {
            showLayoutHidingOffline(null);
            showEmptyList(R.id.extrato_wrapper_layout);
            return;
        }

        ExtratoFragment fragment = new ExtratoFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("extrato", recibos);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses replace rather than add, so a reload swaps out the previous list.
        fragmentTransaction.replace(R.id.extrato_lista_frag, fragment);
        // The answer may come after the screen saved its state (user away): the list is still
        // shown on return.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showEmptyList(R.id.extrato_wrapper_layout);
        // Code -422 shows the server message, or the generic connection text when it is empty.
        // Code -401 shows the expired-session text, logs it and closes the screen. Any other code
        // only shows the empty list.
        if (task.error.code == -422) {
            if (task.error.getErrorMessage().equalsIgnoreCase("")) {
                Snackbar.make(findViewById(R.id.conteudo), getString(R.string.erro_conexao_generico), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(R.id.conteudo), task.error.getErrorMessage(), Snackbar.LENGTH_SHORT).show();
            }
        }
        if (task.error.code == -401) {
            Snackbar.make(findViewById(R.id.conteudo), getString(R.string.erro_sessao_expirada), Snackbar.LENGTH_LONG).show();
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_lista_extrato), getString(R.string.ga_erro_ao_carregar_recibos), getString(R.string.ga_sessao_expirada));
            finish();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final void onExtratoItemSelected(ExtratoItem item) {
        AnalyticsTracker.trackAction(this, getString(R.string.ga_lista_extrato), getString(R.string.ga_selecionar_recibo));

        Intent i = new Intent(getApplicationContext(), ReciboNEPOSActivity.class);
        // The selected item is passed to the receipt screen as the recibo extra.
        i.putExtra("recibo", item);
        startActivity(i);
    }

    private void carregarExtrato() {
        showLayoutHidingOffline(R.id.extrato_wrapper_layout);
        hideEmptyList();
        buscarExtrato();
    }

    private void buscarExtrato() {
        // A null or empty code means no request and no dialog, only the empty list.
        if (MBFrameworkEstacionamento.getInstance(this).getCodigoNEPOS() != null && !MBFrameworkEstacionamento.getInstance(this).getCodigoNEPOS().equals("")) {

            extratoTask = new TransactionListRequest(this, this, cliente);
            extratoTask.start();

            progressDialog = ProgressDialog.show(this, null, getString(R.string.carregando), true);
            // Backing out of the dialog runs the listener below, which cancels the request and
            // drops it, so no callback updates the list.
            progressDialog.setCancelable(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (extratoTask != null) {
                        extratoTask.cancel(true);
                        extratoTask = null;
                    }
                }
            });
        } else {
            // Reached when the singleton has no NEPOS code; the receipts list is never requested.
            showEmptyList(R.id.extrato_wrapper_layout);
        }
    }

    @Override
    public void onDestroy() {
        if (extratoTask != null) {
            extratoTask.cancel(true);
            extratoTask = null;
        }
        // The cancelled request will not close the progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
