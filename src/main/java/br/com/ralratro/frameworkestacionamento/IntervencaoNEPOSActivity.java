/*
 * Creates a parking session for a client handed over by the NEPOS partner and identified by CPF,
 * once the user taps authorize. onClickAutorizar sends an AutorizacaoNeposTask with an email and a
 * password, both derived from the CPF. If that request fails with code -423, the screen falls back
 * to a LoginRequest with the same derived credentials. On success of either request, the screen
 * stores the returned key, code and token in MBFrameworkEstacionamento, notifies the NEPOS
 * listener and finishes with RESULT_OK. Other failures of either request are reported to the
 * listener and shown in an alert that closes the screen, and onDestroy releases the requests and
 * the shared progress dialog.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.conexao.ApiTask;
import br.com.ralratro.frameworkestacionamento.conexao.AutorizacaoNeposTask;
import br.com.ralratro.frameworkestacionamento.conexao.ConnectionListener;
import br.com.ralratro.frameworkestacionamento.conexao.LoginRequest;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsTracker;
import br.com.ralratro.frameworkestacionamento.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;

/**
 * Classe com responsabilidade de criar uma nova sessão para um cliente oriundo do NEPOS, através do
 * seu CPF.
 */
public class IntervencaoNEPOSActivity extends BaseActivity implements ConnectionListener {

    /**
     * Shared by both requests; it is reassigned each time a request starts, so fecharProgresso
     * acts on the latest dialog.
     */
    protected ProgressDialog progressDialog;

    protected AutorizacaoNeposTask autorizacaoTask;

    /**
     * Instancia algumas informações na view (fontes, caixa de textos, etc.) e inicia da
     * Activity. <p>
     *
     * @param inInstanceState <a href=
     * "http://developer.android.com/reference/android/os/Bundle.html"> Bundle </a> <p>
     * Objeto onde são salvos os estados da atividade, janela ou informações anteriores.
     */
    @Override
    protected void onCreate(Bundle inInstanceState) {
        super.onCreate(inInstanceState);
        setContentView(R.layout.intervencao_nepos);

        // The title uses a font bundled in the assets.
        final TextView texto = findViewById(R.id.instrucao_titulo);
        final Typeface tfSemiBold = Typeface.createFromAsset(getAssets(), "fontes/WorkSans-SemiBold.ttf");
        texto.setTypeface(tfSemiBold);

        final String textoForamatado = getString(R.string.intersecao_nepos_titulo);
        final SpannableString texoColorido = new SpannableString(textoForamatado);

        // Colours the part of the title that matches the highlight string. indexOf returns -1 if
        // that text is absent, and setSpan then throws, so the two string resources must stay in
        // step in every translation.
        String textoFormatadoDestaque = getString(R.string.pagamento_de_estacionamento);
        texoColorido.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mb_iteracao_normal)),
                textoForamatado.indexOf(textoFormatadoDestaque),
                textoForamatado.indexOf(textoFormatadoDestaque) + textoFormatadoDestaque.length(), 0);
        texto.setText(texoColorido);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, getString(R.string.ga_intervencao_parceiro_estacionamento), null);
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_intervencao_parceiro_estacionamento), getString(R.string.ga_cancelar));
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void conexaoRetornouComSucesso(ApiTask task) {
        fecharProgresso();

        AnalyticsTracker.trackEvent(this, getString(R.string.ga_intervencao_parceiro_estacionamento), getString(R.string.ga_cliente_autenticado_com_sucesso));

        // Only the two request types of this screen are handled; their result is read as a map of
        // strings with the keys "chave", "codigo" and "token".
        if (task instanceof LoginRequest || task instanceof AutorizacaoNeposTask) {

            HashMap<String, String> conteudo = (HashMap<String, String>) task.result;
            MBFrameworkEstacionamento.getInstance(this).setChaveNEPOS(conteudo.get("chave"));
            MBFrameworkEstacionamento.getInstance(this).setCodigoNEPOS(conteudo.get("codigo"));
            MBFrameworkEstacionamento.getInstance(this).setTokenNEPOS(conteudo.get("token"));
            // The listener receives the same three values after they are stored, in the order
            // token, code, key.
            MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoAutenticar(conteudo.get("token"), conteudo.get("codigo"), conteudo.get("chave"));

            // RESULT_OK tells the caller that a session now exists.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiTask task) {
        fecharProgresso();
        String mensagem;

        // Code -423 from the authorization request does not end the flow: a login is started
        // instead, and its answer comes back through these same callbacks.
        if (task instanceof AutorizacaoNeposTask && (task.error.code == -423)) {
            // Cliente já existe: autentica com as credenciais derivadas do CPF
            AnalyticsTracker.trackEvent(this, getString(R.string.ga_intervencao_parceiro_estacionamento), getString(R.string.ga_cliente_existente));

            // A new non-cancelable dialog replaces the one closed above, so the user waits for the
            // login.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.autenticando), true);
            progressDialog.setCancelable(false);

            final MBClienteNEPOS cliente = MBFrameworkEstacionamento.getInstance(this).getMBClienteNEPOS();
            autenticacaoTask = new LoginRequest(this, this, gerarEmail(cliente.getCPF()), gerarSenha(cliente.getCPF()));
            autenticacaoTask.start();

        } else if (task instanceof LoginRequest || task instanceof AutorizacaoNeposTask) {
            // Any other failure of either request, including a failed fallback login, goes to the
            // listener and then to an alert. The alert's OK button finishes this screen without
            // RESULT_OK.
            mensagem = task.error.getErrorMessage();
            MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoAutenticar(mensagem);

            final AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.alerta_erro_autorizacao_nepos)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).create();

            alertDialog.show();
        }
    }

    public void onClickAutorizar(View v) {
        AnalyticsTracker.trackEvent(this, getString(R.string.ga_intervencao_parceiro_estacionamento), getString(R.string.ga_autorizar), "");
        // Not cancelable, so the back key cannot dismiss the wait while the request runs.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.autenticando), true);
        progressDialog.setCancelable(false);

        final MBClienteNEPOS cliente = MBFrameworkEstacionamento.getInstance(this).getMBClienteNEPOS();

        if (cliente != null) {
            autorizacaoTask = new AutorizacaoNeposTask(this, this, cliente, gerarEmail(cliente.getCPF()), gerarSenha(cliente.getCPF()));
            autorizacaoTask.start();
        } else {
            // No request will answer, so nothing else would close the progress.
            fecharProgresso();
        }
    }

    public void onClickCancelar(View v) {
        finish();
    }

    /**
     * Hashes the CPF plus a fixed suffix through HashUtil and keeps six characters, indexes 2 to
     * 7: a 64-character hash gives substring(2, 8). A null hash, or one of 8 characters or fewer,
     * gives null.
     */
    private static String gerarSenha(final String cpf) {
        String senha = br.com.ralratro.frameworkestacionamento.util.HashUtil.gerarHash(cpf + "SDK_PASS_SALT_PLACEHOLDER");
        if (senha != null && senha.length() > 8) {
            return senha.substring(2, 8);
        }
        return null;
    }

    /**
     * Uses progressDialog without a null check, so it is only called after a dialog has been
     * shown; onDestroy checks for null before calling it.
     */
    private void fecharProgresso() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the login email from the CPF and a fixed domain. Together with gerarSenha it must
     * give the same credentials for the authorization request and for the later login.
     */
    private static String gerarEmail(final String cpf) {
        return cpf + "@sdk.example";
    }

    @Override
    public void onDestroy() {
        // Either field may be null: the authorization starts only when a client exists, and the
        // login starts only after a -423 answer.
        if (autorizacaoTask != null) {
            autorizacaoTask.cancel(true);
            autorizacaoTask = null;
        }

        if (autenticacaoTask != null) {
            autenticacaoTask.cancel(true);
            autenticacaoTask = null;
        }

        // The cancelled requests will not close the progress.
        if (progressDialog != null) {
            fecharProgresso();
        }
        super.onDestroy();
    }

    /**
     * Fallback login, started only after the authorization request answers with -423; null
     * otherwise.
     */
    protected LoginRequest autenticacaoTask;
}
