/*
 * Checks which URL MainActivity's WebView loads. A deep link given at launch picks the first
 * route, and a new intent's "path" extra picks the next; both carry the stored device token and
 * the app identifier as query parameters.
 */
package br.com.selviren.multishopping

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = TestSupport.tearDown()

    // A stored token is added to the route that a deep link or a push's path picks.
    @Test
    fun launchLoadsDeepLinkRouteWithTokenAndNewIntentLoadsPushPath() {
        // Saved before setup(), so the token is already in storage when the activity builds its
        // first URL.
        GlobalContext.get().get<DeviceTokenStorage>().save("tok1")
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("meumultishopping://lojas/7"))
        ).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        val suffix = "deviceToken=tok1&appIdentifier=br.com.selviren.mind.multishopping"
        // This route has no query of its own, so the suffix joins with "?". At the next assert the
        // path already has "?x=1", and the suffix joins with "&".
        assertEquals("https://app.shopping.example/#/lojas/7?$suffix", shadowOf(webView).lastLoadedUrl)

        controller.newIntent(Intent().putExtra("path", "/cupons?x=1"))
        assertEquals("https://app.shopping.example/#/cupons?x=1&$suffix", shadowOf(webView).lastLoadedUrl)
    }
}
