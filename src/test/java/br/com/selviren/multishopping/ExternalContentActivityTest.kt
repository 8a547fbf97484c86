package br.com.selviren.multishopping

import android.content.ClipboardManager
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import br.com.selviren.multishopping.view.ExternalContentActivity
import br.com.selviren.multishopping.view.MainActivity
import br.com.selviren.multishopping.webview.MultiShoppingWebInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// A9: the page's openExternalContent(path) opens ExternalContentActivity; its links and menu.
@RunWith(RobolectricTestRunner::class)
class ExternalContentActivityTest {

    private val url = "https://app.mall-portal.example/some/path"

    @After
    fun tearDown() = TestSupport.tearDown()

    private fun open(): ExternalContentActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        (shadowOf(webView).getJavascriptInterface("Android") as MultiShoppingWebInterface).openExternalContent("/some/path")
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
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:2133330000"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:2133330000"), listOf(dial.action, dial.dataString))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.mall-portal.example/lojas/x?id=7"))
        assertNull(shadowOf(activity).nextStartedActivity)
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
