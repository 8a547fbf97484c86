/*
 * Lists the parking discounts available for one ticket and passes the chosen discount's result
 * back to the caller. The ticket comes from the starting intent. onCreate and the refresh menu
 * item both go through recarregar, which resets the layout and starts a PromotionsRequest, with
 * the ticket number and client code, under a cancelable progress dialog. The answer either shows
 * the empty state or puts a PromocoesFragment built from the list into the container, and errors
 * show an offline layout or a snackbar. Picking a promotion opens
 * PromocaoEstacionamentoWPSActivity with request code 101, and an OK result from it is returned
 * unchanged before this screen closes.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.PromotionsRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.modelo.ParkingPromotion;
import br.com.ralratro.frameworkestacionamento.modelo.Ticket;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ListarPromocoesEstacionamentoWPSActivity extends BaseActivity implements ConnectionListener, PromocoesFragment.OnPromocaoSelectedListener {

    /**
     * Last list received; it is replaced on each successful answer.
     */
    private ArrayList<ParkingPromotion> promocoes;
    /**
     * Ticket read from the "ticket" extra. Both the request and the refresh event read its number,
     * so the caller must supply it.
     */
    private Ticket ticket;


    private PromotionsRequest promocoesTask;
    protected ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_promocoes_estacionamento);
        setupToolbar(R.string.actionbar_descontos);

        promocoes = new ArrayList<>();

        Intent intent = getIntent();

        if (intent != null) {
            ticket = intent.getParcelableExtra("ticket");
        }

        setEmptyText(R.string.nao_ha_descontos);
        recarregar();

    }

    @Override
    protected void onResume() {
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_descontos_estacionamento), null);
        super.onResume();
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
            // The ticket number is sent as a string in the event's last value.
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_promocoes), getString(R.string.ga_recarregar), null, String.valueOf(ticket.number));
            recarregar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 matches the one used in onPromocaoSelected. Only an OK result is
        // forwarded with its data and closes this list; any other result keeps the list open for
        // another pick.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets an explicit cancel result so the caller can tell a back press from a chosen
        // discount.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        // Unchecked cast of the result; a list of size 0 shows the no-discount text instead of a
        // fragment.
        promocoes = (ArrayList<ParkingPromotion>) task.result;

        if (promocoes.size() == 0) {
            showLayoutHidingOffline(null);
            showEmptyList(R.id.promocoes_estacionamento_wrapper_layout);
        } else {
            final PromocoesFragment fragment = new PromocoesFragment();

            Bundle args = new Bundle();
            args.putParcelableArrayList("promocoesEstacionamento", promocoes);
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.promocoes_estacionamento_lista_frag, fragment);

            // The answer may come after the screen saved its state (user away): the list is still
            // shown on return.
            transaction.commitAllowingStateLoss();
        }
        // The dialog is always set here, because iniciarCarregamento shows it before starting the
        // request; it is closed only after the list is in place.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only these two error codes hide the list and switch to the no-internet layout. Any other
        // code shows the error's message in a long snackbar and keeps the current list.
        if (task.error.code == -1000 || task.error.code == -1002) {
            findViewById(R.id.promocoes_estacionamento_wrapper_layout).setVisibility(View.GONE);
            findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);
        } else {

            final View view = findViewById(R.id.lista_promocoes_estacionamento_layout);
            final Snackbar snackbar = Snackbar.make(view, task.error.getErrorMessage(), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public final void onPromocaoSelected(ParkingPromotion promocao) {
        // The event label joins id and title with a colon, e.g. id 7 and title Noite give
        // "7:Noite".
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_promocoes), getString(R.string.ga_selecionou_desconto_estacionamento), promocao.id + ":" + promocao.title);
        final Intent intent = new Intent(this, PromocaoEstacionamentoWPSActivity.class);
        intent.putExtra("promocaoEstacionamento", promocao);
        intent.putExtra("ticket", ticket);
        // Both the promotion and the ticket are passed on; 101 identifies the answer in
        // onActivityResult.
        startActivityForResult(intent, 101);
    }


    private void iniciarCarregamento() {
        // The dialog is shown before the request starts, so both callbacks find it set. Cancelling
        // it cancels the request and clears the field.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.carregando), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (promocoesTask != null) {
                    promocoesTask.cancel(true);
                    promocoesTask = null;
                }
            }
        });
        promocoesTask = new PromotionsRequest(this, this, ticket.number, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        promocoesTask.start();
    }

    private void recarregar() {
        // Called before every load, so the state left by an earlier answer (empty message, hidden
        // layout) is reset first.
        showLayoutHidingOffline(R.id.promocoes_estacionamento_wrapper_layout);
        hideEmptyList();

        iniciarCarregamento();
    }

    @Override
    protected void onDestroy() {
        // Stops a request still held when the screen goes away, then closes the dialog the
        // cancelled request leaves open.
        if (promocoesTask != null) {
            promocoesTask.cancel(true);
            promocoesTask = null;
        }
        // The cancelled request will not close the progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
