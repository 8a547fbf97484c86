/*
 * Shows a web page inside an in-app WebView, starting from a URL that the companion's start puts
 * into the launching Intent as a serializable extra. onCreate reads that URL first, because
 * setupToolbar uses it for the subtitle, then configures the WebView and loads the page. The
 * WebViewClient routes each navigation: tel and mailto links open dialer and mail intents,
 * store-map links are swallowed, other non-web schemes go to a matching app, and everything else
 * stays in the WebView. The WebChromeClient drives the progress bar and toolbar text, the menu
 * opens the current page in a browser or copies its address, and the back key walks the WebView
 * history first.
 */
package br.com.selviren.multishopping.view

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import br.com.selviren.multishopping.R

import kotlinx.android.synthetic.main.activity_external_content.*

import java.net.URISyntaxException
import java.net.URL

private const val INITIAL_URL = "INITIAL_URL"
private const val PATH = "path"

class ExternalContentActivity: AppCompatActivity() {

    /**
     * Assigned once in onCreate before setupToolbar reads it, so it is null only before that
     * point.
     */
    private var initialURL: URL? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_content)
        setSupportActionBar(toolbar)

        // Has to come before setupToolbar, which shows this URL's host as the subtitle until the
        // page reports its own.
        initialURL = getInitialURL()
        setupToolbar()
        setupWebView()

        web_view.loadUrl(initialURL.toString())
    }

    /**
     * start always stores a java.net.URL under this key, so an Intent built any other way makes
     * this cast throw.
     */
    private fun getInitialURL(): URL = intent.getSerializableExtra(INITIAL_URL) as URL

    private fun setupWebView() {
        web_view.settings.apply {
            databaseEnabled = true
            domStorageEnabled = true
            javaScriptEnabled = true
            setAppCacheEnabled(true)
            setGeolocationEnabled(true)
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
        }
        web_view.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // Returning true from either override means the activity handled the link itself and the
        // WebView does not load it.
        web_view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return shouldUrlLoading(url)
            }

            // Both the older String overload and the newer request overload feed the same routing
            // method, so the rules apply on every WebView version.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return shouldUrlLoading(request!!.url.toString())
            }

            /**
             * Manage webview asked intent (phone call, email, other app, etc)
             **/
            private fun shouldUrlLoading(url: String?): Boolean {
                // handle phone call with context
                if (url?.startsWith("tel:") == true) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    return true
                } else

                // handle mail with context
                if (url?.startsWith("mailto:") == true) {
                    startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse(url)
                        )
                    )
                    return true
                } else

                // handle map store
                if (url!!.contains(SHOPPING_MAP_STORE_RE)) {
                    return true
                } else

                // handle other app but ignoring utm params from shopping-site map
                {
                    // Any other scheme, including plain http(s) and intent: URIs, is parsed into
                    // an Intent; a link that is no valid URI is left to the WebView.
                    val intent: Intent = try {
                        Intent.parseUri(
                            url,
                            Intent.URI_INTENT_SCHEME
                        )
                    } catch (e: URISyntaxException) {
                        return false
                    }
                    // the page must not choose an explicit component to launch, nor one that a
                    // browser may not open
                    intent.component = null
                    intent.selector = null
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Web links, and links carrying the shopping-map UTM string, are never handed
                    // to another app; they stay in the WebView.
                    if (!URLUtil.isNetworkUrl(url) && intent.resolveActivity(packageManager) != null && !url.contains(
                            SHOPPING_MAP_UTM
                        )
                    ) {
                        startActivity(intent)
                        return true
                    }
                    // Returning false lets the WebView load the url itself.
                    return false
                }
            }
        }

        web_view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 both indicators hide, the title becomes the page title, and the subtitle
                // becomes only the host part of the URL now shown.
                if (newProgress == 100) {
                    progress_bar.visibility = View.GONE
                    loading_indicator.visibility = View.GONE

                    toolbar.title = web_view.title
                    toolbar.subtitle = web_view.url?.let { Uri.parse(it).authority }
                } else if (newProgress < 100) {
                    progress_bar.visibility = View.VISIBLE
                    progress_bar.progress = newProgress
                    // A fixed loading title replaces the page title on every progress step below
                    // 100 and is replaced again when loading reaches 100.
                    toolbar.title = "Carregando..."
                }
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                return super.onConsoleMessage(cm)
            }
        }
    }

    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            finish()
        })

        initialURL?.let { toolbar.subtitle = it.authority }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.external_content_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.open_browser -> {
                // Uses the WebView's current URL, which can differ from initialURL after the user
                // has navigated.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web_view.url)))
                true
            }
            R.id.copy_link -> {
                copyToClipboard(this, web_view.url)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the WebView's own history; only when none is left does the key
        // fall through to the activity's default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {
            web_view.goBack()
            true
        } else
            super.onKeyDown(keyCode, event)
    }

    private fun copyToClipboard(
        context: Context,
        text: CharSequence
    ) {
        // If no clipboard service is returned, the safe call skips the copy and nothing happens.
        ContextCompat.getSystemService(
            context,
            ClipboardManager::class.java
        )?.apply {
            setPrimaryClip(
                ClipData.newPlainText(
                    "External website URL",
                    text
                )
            )
        }
    }

    companion object {
        const val SHOPPING_MAP_UTM = "utm_source=app-shopping&utm_medium=mobile&utm_campaign=mapa"
        /**
         * Matches any URL containing /lojas/ followed later by ?id=, whatever comes between them.
         */
        val SHOPPING_MAP_STORE_RE = Regex("(\\/lojas\\/.*\\?id\\=)")

        fun start(context: Activity, url: String) {

            // A value starting with a slash is treated as a path and made absolute on a fixed
            // https host; any other value must already be a full URL, or the URL constructor
            // throws MalformedURLException.
            val url = URL(if (url.startsWith("/")) "https://app.mall-portal.example$url" else url)
            val intent = Intent(context, ExternalContentActivity::class.java).apply {
                putExtra(INITIAL_URL, url)
            }
            context.startActivity(intent)
        }
    }
}
