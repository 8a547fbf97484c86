/*
 * Keeps navigation inside the WebView only for the host of the starting URL and hands phone, mail
 * and every other link to outside apps. It forwards page start and finish events to the caller's
 * lambdas without the URL. When a page whose URL ends with the notes path finishes loading, it
 * asks the activity for camera and storage permissions. HTTP authentication is answered for one
 * fixed host only.
 */
package br.com.selviren.multishopping.webview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import br.com.selviren.multishopping.view.MainActivity

private const val LOGGER_TAG = "Multi#WebViewClient"

class MultiShoppingWebViewClient(
    private val activity: MainActivity,
    url: String,
    private val onPageStarted: (() -> Unit),
    private val onPageFinished: (() -> Unit)
) : WebViewClient() {

    /**
     * Starts with just the host of the constructor URL; nothing in this class adds to it.
     */
    private val enabledHosts: MutableList<String> = mutableListOf(
        Uri.parse(url).host
    )

    /**
     * Order matters. tel: and mailto: have no host, so they must be handled before the host
     * check. Returning true stops the WebView from loading the URL itself.
     */
    private fun shouldUrlLoading(url: String?): Boolean =
        with(Uri.parse(url)) {
            return when {
                // The prefix checks are case-sensitive, so "TEL:123" is not treated as a phone
                // link and falls through to the host check.
                url!!.startsWith("tel:") -> {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startOutside(intent)
                    true
                }
                url.startsWith("mailto:") -> {
                    // ACTION_SENDTO with a mailto Uri targets email apps.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    startOutside(intent)
                    true
                }
                // Any URL containing "redirect", even on an allowed host, is sent to an outside
                // app, and so is a non-tel/mailto URL with no host.
                host in enabledHosts && !url.contains("redirect") -> {
                    false
                }
                else -> {
                    Log.d(LOGGER_TAG, "Blocking request to $url")
                    startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                }
            }
        }

    /**
     * A URL that no installed app opens is only logged.
     */
    private fun startOutside(intent: Intent) {
        try {
            // Started from the activity context, so no new-task flag is needed.
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(LOGGER_TAG, "No app opens ${intent.data}")
        }
    }

    /**
     * Older API levels call this string overload and newer ones call the request overload; both
     * share one decision.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
        shouldUrlLoading(url)

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean =
        shouldUrlLoading(request!!.url.toString())

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Runs for each navigation the WebView starts, including ones later redirected.
        onPageStarted.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onPageFinished.invoke()
        // The match is exact at the end, so ".../multivoce/enviar-notas/" or
        // ".../multivoce/enviar-notas?x=1" does not trigger the request.
        if (url!!.endsWith("multivoce/enviar-notas")) {
            activity.checkPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        // For any other host, or a null handler, the handler is left untouched here.
        if (host == "staging.webapp.example" && handler != null) {
            handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD")
        }
    }
}
