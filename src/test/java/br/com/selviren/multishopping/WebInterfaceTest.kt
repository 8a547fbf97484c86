/*
 * Runs MainActivity under Robolectric and calls the object it registers under the JavaScript name
 * "Android", the same way the page calls it. Each test then reads the outcome from shadows: the
 * last script evaluated in the WebView, activities started, toasts and dialogs, or a mock that was
 * declared in Koin. Anything a test puts in Koin or in DeviceTokenStorage has to be done before
 * launch(), so the activity finds it when it is created. Parking taps also need the stub servers
 * running. The shared tearDown resets Koin and the parking framework between tests.
 */
package br.com.selviren.multishopping

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import br.com.ralratro.frameworkestacionamento.BarcodeActivity
import br.com.ralratro.frameworkestacionamento.EstacionamentoNEPOSActivity
import br.com.ralratro.frameworkestacionamento.EstacionamentoWPSActivity
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento
import br.com.selviren.multishopping.listener.ParkingListener
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.view.MainActivity
import br.com.selviren.multishopping.webview.MultiShoppingWebInterface
import br.com.selviren.stubs.MonitorServer
import br.com.selviren.stubs.StubServers
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The page's bridge, called as the page calls it, on the real app and Koin module. */
@RunWith(RobolectricTestRunner::class)
class WebInterfaceTest {

    /**
     * Set only by launch(). The lateinit fields throw if a test reads them before calling it.
     */
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: MultiShoppingWebInterface

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        // The cast fails the test if nothing, or some other type, is registered under "Android".
        bridge = shadowOf(webView).getJavascriptInterface("Android") as MultiShoppingWebInterface
    }

    /**
     * A getter rather than a stored value, so each read, including the ones inside waitUntil
     * lambdas, sees the latest evaluated script.
     */
    private val lastJs get() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * Robolectric's nextStartedActivity removes the entry it returns. Each call therefore gives
     * the next started activity, or null once the queue is empty, which is what the waitUntil
     * checks below rely on.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity?.component?.className

    @After
    fun tearDown() = TestSupport.tearDown()

    // Strings, ints and doubles go into the Bundle; other JSON values are left out.
    @Test
    fun logEventSendsJsonAsBundleToFirebase() {
        val firebase = mock(FirebaseAnalytics::class.java)
        // Declared before launch(), so whatever resolves FirebaseAnalytics from Koin during
        // creation gets the mock.
        GlobalContext.get().declare(firebase)
        launch()
        // The JSON holds a string, an int, a double and a boolean. Only the first three are
        // expected in the Bundle.
        bridge.logEvent("compra", """{"loja":"Centro","itens":2,"valor":9.5,"novo":true}""")
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        // eq() is needed because a captor is used for the other argument, and Mockito does not
        // allow mixing matchers with raw values.
        verify(firebase).logEvent(eq("compra"), bundle.capture())
        assertEquals("Centro", bundle.value.getString("loja"))
        assertEquals(2, bundle.value.getInt("itens"))
        // A delta of 0.0 works because 9.5 is exact in binary floating point.
        assertEquals(9.5, bundle.value.getDouble("valor"), 0.0)
        assertFalse(bundle.value.containsKey("novo"))
        bridge.setUserProperty("shopping", "morumbishopping")
        verify(firebase).setUserProperty("shopping", "morumbishopping")
    }

    @Test
    fun appAndInstallationInfoReachThePageReceivers() {
        // Stored before launch(), so the installation info has a token to send.
        GlobalContext.get().get<DeviceTokenStorage>().save("tok9")
        launch()
        bridge.getAppInfo()
        // versionCode is expected as a JSON string, not a number.
        assertEquals(
            """window.onReceivedAppInfo('{"platform":"Android","versionCode":"67","versionName":"202104201123"}')""",
            lastJs
        )
        bridge.getInstallationInfo()
        assertEquals("""window.onReceivedInstallationInfo('{"deviceToken":"tok9"}')""", lastJs)
    }

    // The type picks the garage table and the start; the monitor's answer opens the screen again.
    @Test
    fun parkingTapStartsWpsOrNeposForTheMallAndShowsAFailure() {
        // StubServers serves the parking endpoints. MonitorServer keeps static state for the whole
        // JVM, so reset() clears metrics and blocked garages left by other tests.
        StubServers.start()
        MonitorServer.reset()
        launch()
        // A WPS tap for this slug is expected to set garage 45 and to take the "id" field as the
        // client code.
        bridge.onParkingTap("""{"shoppingSlug":"morumbishopping","type":"wps","id":"u1","name":"Ana"}""")
        val framework = MBFrameworkEstacionamento.getInstance(activity)
        // The WPS screen starts at once. After that, waitUntil drains the main looper until the
        // garage-block answer starts the screen again.
        assertEquals(EstacionamentoWPSActivity::class.java.name, nextStarted())
        assertEquals(45, framework.garagem)
        assertEquals("u1", framework.codigoCliente)
        assertTrue(framework.wpsListener is ParkingListener)
        TestSupport.waitUntil { nextStarted() == EstacionamentoWPSActivity::class.java.name }

        // A NEPOS tap with a CPF switches the garage to 210 and hands the CPF to the framework's
        // NEPOS client.
        bridge.onParkingTap("""{"shoppingSlug":"morumbishopping","type":"nepos","name":"Ana","documentCPF":"52998224725"}""")
        assertEquals(EstacionamentoNEPOSActivity::class.java.name, nextStarted())
        assertEquals(210, framework.garagem)
        assertEquals("52998224725", framework.mbClienteNEPOS.getCPF())
        TestSupport.waitUntil { nextStarted() == EstacionamentoNEPOSActivity::class.java.name }

        // promoId is expected on the started intent as the int extra "id_desconto". The default of
        // 0 passed to getIntExtra would show up if it were missing.
        bridge.onParkingTap("""{"shoppingSlug":"morumbishopping","type":"wps","id":"u1","promoId":9,"promoName":"Cinema"}""")
        assertEquals(9, shadowOf(activity).nextStartedActivity.getIntExtra("id_desconto", 0))
        TestSupport.waitUntil { nextStarted() == EstacionamentoWPSActivity::class.java.name }
        // The same tap without promoName. The intent it starts is then built into a real WPS
        // activity, so that screen's own setup runs with the promo but no name, before the next
        // start is awaited.
        bridge.onParkingTap("""{"shoppingSlug":"morumbishopping","type":"wps","id":"u1","promoId":9}""")
        Robolectric.buildActivity(EstacionamentoWPSActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        TestSupport.waitUntil { nextStarted() == EstacionamentoWPSActivity::class.java.name }

        // With token, chave and codigo and no CPF, the token is expected to land in tokenNEPOS.
        bridge.onParkingTap("""{"shoppingSlug":"morumbishopping","type":"nepos","token":"t","chave":"k","codigo":"c"}""")
        assertEquals(EstacionamentoNEPOSActivity::class.java.name, nextStarted())
        assertEquals("t", framework.tokenNEPOS)
        TestSupport.waitUntil { nextStarted() == EstacionamentoNEPOSActivity::class.java.name }

        // A slug with no WPS credential starts nothing and shows the toast asserted below.
        bridge.onParkingTap("""{"shoppingSlug":"outro","type":"wps","id":"u1"}""")
        assertEquals("WPS Credential not found", ShadowToast.getTextOfLatestToast())
    }

    // The configuration MainActivity hands the SDK, which shows the user and the SAC title.
    @Test
    fun prizorTapHandsTheConfigurationToTheSdkOnlyWithACredential() {
        launch()
        val handed = mutableListOf<String>()
        val toSdk = bridge.prizorCallback
        // Wraps the bridge's callback so that each configuration is recorded and then still
        // forwarded to the SDK.
        bridge.prizorCallback = { handed.add(it); toSdk(it) }
        // The first slug has no credential either, and the toast names the slug that failed.
        bridge.onPrizorTap("""{"shoppingSlug":"parkjacarepagua","name":"Ana"}""")
        assertEquals("Credential not found, shopping: parkjacarepagua", ShadowToast.getTextOfLatestToast())
        bridge.onPrizorTap("""{"shoppingSlug":"outro"}""")
        assertEquals("Credential not found, shopping: outro", ShadowToast.getTextOfLatestToast())
        // Neither failed tap reached the callback.
        assertTrue(handed.isEmpty())

        bridge.onPrizorTap("""{"shoppingSlug":"morumbishopping","name":"Ana","contactTitle":"SAC"}""")
        // Runs the work posted to the main looper before the recorded configuration and the dialog
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() also proves the successful tap handed over exactly one configuration.
        val config = JSONObject(handed.single())
        assertEquals("YOUR_PRIZOR_KEY", config.getString("appId"))
        assertEquals("Ana", config.getJSONObject("user").getString("name"))
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The dialog message is the user's name and the contactTitle, joined by a newline.
        assertEquals("Ana\nSAC", shadowOf(dialog).message.toString())
    }

    // BarcodeActivity answers CommonStatusCodes.SUCCESS with the code as the "Barcode" extra.
    @Test
    fun scannedCodeReachesThePage() {
        launch()
        bridge.onScannerTap()
        // Returns the intent together with its request code. The intent is needed again to route
        // the result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeActivity::class.java.name, request.intent.component!!.className)
        // displayValue is the field whose text is expected to reach the page.
        val code = Barcode().apply { displayValue = "QR-123" }
        // receiveResult delivers the result to the activity as if BarcodeActivity had finished
        // with this status and data.
        shadowOf(activity).receiveResult(request.intent, CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", code))
        assertEquals("window.onReceivedScannerResult('QR-123')", lastJs)
    }

    // Without the Play Store the request fails ('false'); Play Core's fake manager succeeds ('true').
    @Test
    fun inAppReviewAnswersThePage() {
        launch()
        // With the review service's bind action unbindable, the connection to the store fails, and
        // the bridge is expected to report 'false'.
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        bridge.openInAppReview()
        TestSupport.waitUntil { lastJs == "window.onReceivedInAppReview('false')" }

        // The static mock is active only inside use{} and is closed afterwards. Only this call
        // gets the fake manager, while its answer is awaited after the block.
        mockStatic(ReviewManagerFactory::class.java).use {
            // any() matches whatever context the bridge passes to create().
            it.`when`<ReviewManager> { ReviewManagerFactory.create(any()) }.thenReturn(FakeReviewManager(activity))
            bridge.openInAppReview()
        }
        TestSupport.waitUntil { lastJs == "window.onReceivedInAppReview('true')" }
    }

    // What the WebView may load itself, and the camera permission on the invoice page.
    @Test
    fun webViewClientKeepsOwnHostAndSendsTheRestOut() {
        launch()
        val client = shadowOf(webView).webViewClient
        // A mock request whose only stubbed getter is url. Its other getters return Mockito
        // defaults.
        fun request(url: String) = mock(WebResourceRequest::class.java).also { `when`(it.url).thenReturn(Uri.parse(url)) }
        // False lets the WebView load the URL itself; here that is the app's own host with a hash
        // route.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.shopping.example/#/lojas")))
        // Each of these URLs is expected to be intercepted (true) and started as an intent with
        // the given action and the URL as its data. The last one shows that the app's own host is
        // not enough to stay in the WebView.
        for ((url, action) in listOf(
            "tel:2122223333" to Intent.ACTION_DIAL,
            "mailto:sac@shopping.example" to Intent.ACTION_SENDTO,
            "https://other.example/x" to Intent.ACTION_VIEW,
            "https://app.shopping.example/redirect?to=x" to Intent.ACTION_VIEW
        )) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(url, started.dataString)
        }
        // Finishing the invoice page is expected to request the camera permission.
        // lastRequestedPermission holds the array that was asked for.
        client.onPageFinished(webView, "https://app.shopping.example/#/multivoce/enviar-notas")
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The location request asks for exactly one permission, fine location.
        bridge.requestPermissionLocation()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A link that no app opens, or one without a host, is kept from loading and crashes nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // about:blank has no host. Like the unresolved https link that follows, it is expected to
        // return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("about:blank")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/y")))
    }

    // A file chosen in the chooser that MultiShoppingWebChromeClient opens reaches the page's callback.
    @Test
    fun chosenFileReachesTheFileChooserCallback() {
        // Granted before launch(), so permission checks for the camera and storage pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        launch()
        // An input without accept types asks for any file.
        val params = mock(WebChromeClient.FileChooserParams::class.java)
        `when`(params.acceptTypes).thenReturn(arrayOf(""))
        var chosen: Array<Uri?>? = null
        // True tells the WebView that the app has taken the callback and will answer it later.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The started intent is a chooser that wraps the content request in EXTRA_INTENT. The type
        // is read from the wrapped intent.
        assertEquals("*/*", request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // The result has to come back with this request code for the chooser's answer to be
        // routed.
        assertEquals(1, request.requestCode)
        val file = Uri.parse("content://media/external/images/1")
        // A RESULT_OK result carrying one data URI is expected to reach the callback as a
        // one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)
    }

    @Test
    fun antecipadoLoginParsesThePrePaidUser() {
        // Resolved straight from Koin, with no activity launched.
        var user: AntecipadoHandler.UserAntecipado? = null
        // The assertion right after login() relies on the callback having already run
        // synchronously.
        GlobalContext.get().get<AntecipadoHandler>().login(
            """{"shoppingSlug":"barrashopping","name":"Ana","email":"ana@x.com","documentCPF":"52998224725","token":"t1"}"""
        ) { user = it }
        // Compares through UserAntecipado's equals, with the constructor taking slug, name, email,
        // CPF and token in that order.
        assertEquals(AntecipadoHandler.UserAntecipado("barrashopping", "Ana", "ana@x.com", "52998224725", "t1"), user)
    }
}
