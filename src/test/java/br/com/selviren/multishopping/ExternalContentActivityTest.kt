/*
 * Checks the screen that shows a mall-portal path in its own WebView: the URL it loads, how its
 * WebViewClient routes tel:, store-map, web and app links, and what its copy-link and
 * open-in-browser menu items do. Each test first calls open, which calls openExternalContent on
 * MainActivity's "Android" JavaScript interface and builds ExternalContentActivity from the intent
 * MainActivity started. Link handling is judged from shouldOverrideUrlLoading's return value
 * together with the next intent the activity starts.
 */
package br.com.selviren.multishopping

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import br.com.selviren.multishopping.view.ExternalContentActivity
import br.com.selviren.multishopping.view.MainActivity
import br.com.selviren.multishopping.webview.MultiShoppingWebInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The page's openExternalContent(path) opens ExternalContentActivity; its links and menu.
@RunWith(RobolectricTestRunner::class)
class ExternalContentActivityTest {

    /**
     * The path "/some/path" passed to openExternalContent is expected to be appended to this host.
     */
    private val url = "https://app.mall-portal.example/some/path"

    @After
    fun tearDown() = TestSupport.tearDown()

    private fun open(): ExternalContentActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        (shadowOf(webView).getJavascriptInterface("Android") as MultiShoppingWebInterface).openExternalContent("/some/path")
        // nextStartedActivity takes the intent off the queue, so later checks see only intents the
        // new activity starts.
        return Robolectric.buildActivity(ExternalContentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun pathOpensOnMallPortalHostWithHostAsSubtitle() {
        val activity = open()
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("app.mall-portal.example", activity.findViewById<Toolbar>(R.id.toolbar).subtitle)
    }

    @Test
    fun telLinkOpensDialerAndStoreMapLinkIsSwallowed() {
        val activity = open()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        // True means the WebView does not load the tel: URL itself; instead a dial intent carrying
        // that URL is expected.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:2133330000"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:2133330000"), listOf(dial.action, dial.dataString))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.mall-portal.example/lojas/x?id=7"))
        // The /lojas/ link also returns true but starts nothing, and this null confirms it.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // A web link stays in the WebView though a browser is there; an app's link opens only what a browser
    // may open; a blank page shows no host.
    @Test
    fun webLinkStaysInsideAndAppLinkOpensAsFromABrowser() {
        val activity = open()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        val browser = ComponentName("com.example.browser", "Browser")
        // Registers a browser that handles https and market links with the BROWSABLE category, so
        // the resolver finds a match for both schemes.
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
            addDataScheme("market")
        })
        // False lets the WebView load the https page itself, even though a browser now matches it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))

        webView.loadUrl("about:blank")
        // about:blank has no host, and after progress 100 reaches the chrome client the subtitle
        // is expected to be empty.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertNull(activity.findViewById<Toolbar>(R.id.toolbar).subtitle)
    }

    @Test
    fun menuCopiesLinkAndOpensItInBrowser() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.copy_link)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        shadowOf(activity).clickMenuItem(R.id.open_browser)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(view.action, view.dataString))
    }
}
