/*
 * Shows a web page in a WebView with back, forward and reload buttons, a progress bar and a
 * toolbar, all driven by the url and titulo extras of the launching intent. Before loading, the
 * address is rewritten. An address whose text after the last dot is pdf is wrapped in the Google
 * Docs viewer, and one starting with www gets an http prefix. The WebViewClient keeps every link
 * inside this WebView. At the end of each page it hides the progress bar and enables or disables
 * the history buttons from the WebView history. The back, forward and reload methods act directly
 * on the WebView.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.ralratro.frameworkestacionamento.componente.ToolbarCustomFont;
import br.com.ralratro.frameworknepos.R;

public class ExibirSiteActivity extends BaseActivity {

    protected WebView webView;
    protected String url;
    protected ProgressBar progressBar;
    private ImageButton botaoVoltar, botaoAvancar, botaoAtualizar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_simples);

        webView = findViewById(R.id.webview_exibicao);
        progressBar = findViewById(R.id.webview_progress_nota);
        // WebChromeClient reports progress from 0 to 100, so the bar's maximum matches it.
        progressBar.setMax(100);

        botaoVoltar = findViewById(R.id.bt_voltar);
        // Both history buttons start disabled; atualizarBotoesNavegacao enables them once a page
        // has finished and history exists.
        desabilitarBotao(botaoVoltar);

        botaoAvancar = findViewById(R.id.bt_avancar);
        desabilitarBotao(botaoAvancar);

        botaoAtualizar = findViewById(R.id.bt_atualizar);

        final Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");

            // The checks run on a lowercase copy, so A.PDF and a.pdf both match, while url keeps
            // its original casing.
            String lowercaseURL = url.toLowerCase();
            // An address already wrapped in the viewer is skipped, so it is never wrapped twice.
            if (!lowercaseURL.startsWith("http://docs.google.com/gview?embedded=true&url=")) {
                int i = lowercaseURL.lastIndexOf('.');
                String extensao = "";
                // The condition i > 0 ignores both no dot (-1) and a leading dot. For example,
                // site.com/file.pdf gives pdf and is wrapped, while site.com/file.pdf?x=1 gives
                // pdf?x=1 and is loaded unchanged.
                if (i > 0) {
                    extensao = lowercaseURL.substring(i + 1);
                }
                if (extensao.equals("pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url=" + url;
                }
            }

            // Runs after the PDF step, so a wrapped address already starts with http and is left
            // alone.
            if (url.toLowerCase().startsWith("www")) {
                url = "http://" + url;
            }

            String titulo = intent.getStringExtra("titulo");
            // With a title, the toolbar is configured here with an up arrow. Without one, the
            // default browser title string goes to setupToolbar.
            if (titulo != null) {
                ToolbarCustomFont toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setTitle(titulo);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    Log.e(logTag, "Não foi possivel configurar a toolbar, pois ela está null");
                }
            } else {
                setupToolbar(R.string.actionbar_navegador);
            }

            // Turns on JavaScript and DOM storage. Wide viewport with overview mode fits the page
            // to the screen width, and pinch zoom is kept while the on-screen zoom buttons are
            // hidden.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    // Loaded above: the WebView must not load it a second time.
                    return true;
                }

                @Override
                public final void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                    // Refreshed when each page finishes, because canGoBack and canGoForward depend
                    // on the history that load produced.
                    atualizarBotoesNavegacao();
                }

                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
            });

            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public final void onProgressChanged(WebView view, int progress)
                {
                    super.onProgressChanged(view, progress);
                    progressBar.setProgress(progress);
                }

                @Override
                public final void onReceivedTitle(WebView view, String title) { }
            });

            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView along with the activity; onPause pauses it before calling super.
        webView.onResume();
    }

    private static void desabilitarBotao(ImageView botao) {
        botao.setEnabled(false);
        // An alpha of 125 out of 255 draws a disabled button about half transparent;
        // habilitarBotao restores 255.
        botao.getBackground().setAlpha(125);
    }

    private static void habilitarBotao(ImageView botao) {
        botao.setEnabled(true);
        botao.getBackground().setAlpha(255);
    }

    @SuppressWarnings("UnusedParameters")
    public void voltarPagina(View v) {
        webView.goBack();
    }

    @SuppressWarnings("UnusedParameters")
    public void proximaPagina(View v) {
        webView.goForward();
    }

    @SuppressWarnings("UnusedParameters")
    public void atualizarPagina(View v) {
        webView.reload();
    }

    protected final void atualizarBotoesNavegacao() {
        if (webView.canGoBack()) {
            habilitarBotao(botaoVoltar);
        } else {
            desabilitarBotao(botaoVoltar);
        }

        if (webView.canGoForward()) {
            habilitarBotao(botaoAvancar);
        } else {
            desabilitarBotao(botaoAvancar);
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }
}
