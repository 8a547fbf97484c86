/*
 * Bridges calls from the web page's JavaScript to native features such as permission requests,
 * analytics, partner logins, the image picker, the scanner, external pages and the in-app review.
 * Simple calls are forwarded straight to the activity or a handler. Calls that need an answer
 * return nothing; they reply later by running window.<receiver>(...) on the activity's WebView on
 * the UI thread, so the page must define those global receiver functions before calling. The
 * callback properties start as no-ops and are read when the matching tap arrives, so a callback
 * must be assigned before that tap.
 */
package br.com.selviren.multishopping.webview

import android.Manifest
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import br.com.selviren.multishopping.Analytics
import br.com.selviren.multishopping.AntecipadoHandler
import br.com.selviren.multishopping.ParkingHandler
import br.com.selviren.multishopping.PrizorHandler
import br.com.selviren.multishopping.R
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.utils.AppInfoUtils
import br.com.selviren.multishopping.utils.InstallationInfoUtils
import br.com.selviren.multishopping.utils.MPAnalytics
import br.com.selviren.multishopping.view.ExternalContentActivity
import br.com.selviren.multishopping.view.ImagePickerBottomSheet
import br.com.selviren.multishopping.view.MainActivity

import com.bugsnag.android.Bugsnag
import com.google.android.play.core.review.ReviewManagerFactory

private const val LOGGER_TAG = "Multi#WebInterface"

/**
 * The receiver names are looked up on window, so each must be a global function in the page.
 */
private const val APP_INFO_RECEIVER = "onReceivedAppInfo"

private const val INSTALLATION_INFO_RECEIVER = "onReceivedInstallationInfo"

private const val IN_APP_REVIEW_RECEIVER = "onReceivedInAppReview"

// TODO: Documentar toda a interface JS.
class MultiShoppingWebInterface(
    private val activity: MainActivity,
    private val analytics: Analytics,
    private val mpAnalytics: MPAnalytics,
    private val deviceTokenStorage: DeviceTokenStorage,
    private val parkingHandler: ParkingHandler,
    private val prizorHandler: PrizorHandler
) {

    /**
     * The current value is passed to the handler on each onParkingTap, so reassigning it affects
     * only later logins.
     */
    var parkingCallback: ((user: ParkingHandler.UserParking) -> Unit) = {}

    var antecipadoCallback: ((user: AntecipadoHandler.UserAntecipado) -> Unit) = {}

    var prizorCallback: ((configuration: String) -> Unit) = {}

    @JavascriptInterface
    fun requestPermissionLocation() {
        activity.checkPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @JavascriptInterface
    fun requestPermissionCamera() {
        activity.checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @JavascriptInterface
    fun onParkingTap(user: String) {
        Log.i(LOGGER_TAG, "Call onParkingTap")
        Log.d(LOGGER_TAG, "onParkingTap.user: $user")
        // The page's string is handed on unparsed; its format is whatever parkingHandler.login
        // expects.
        parkingHandler.login(user, callback = parkingCallback)
    }

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        analytics.log(name, jsonParams)
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String) {
        analytics.userProperty(name, value)
    }

    @JavascriptInterface
    fun onImagePickerTap() {
        // The activity itself serves as the sheet's click listener, so picked images come back
        // through MainActivity.
        val listener = activity as ImagePickerBottomSheet.OnImagePickerClickListener
        // The sheet's fragment transaction belongs on the main thread.
        activity.runOnUiThread {
            ImagePickerBottomSheet.show(activity.supportFragmentManager, listener)
        }
    }

    @JavascriptInterface
    fun onPrizorTap(jsonParams: String) {
        prizorHandler.signup(jsonParams, callback = prizorCallback)
    }

    @JavascriptInterface
    fun onScannerTap() {
        Log.i(LOGGER_TAG, "Call onScannerTap")
        activity.startScanner()
    }

    @JavascriptInterface
    fun openExternalContent(url: String) {
        Log.i(LOGGER_TAG, "openExternalContent: $url")
        ExternalContentActivity.start(activity, url)
    }

    @JavascriptInterface
    fun getAppInfo() {
        // Only the page receives the bundle, through the receiver call below; the method itself
        // returns nothing to JavaScript.
        val infoBundleJSON = AppInfoUtils.getInfoBundle()
        Log.i(LOGGER_TAG, "getAppInfo: $infoBundleJSON")
        // Methods marked @JavascriptInterface run on a WebView background thread, while
        // evaluateJavascript must run on the UI thread.
        activity.runOnUiThread {
            activity
                .findViewById<WebView>(R.id.webView)
                .evaluateJavascript("window.$APP_INFO_RECEIVER('$infoBundleJSON')", null)
        }
    }

    @JavascriptInterface
    fun getInstallationInfo() {
        // The stored device token goes into the bundle, so the installation info reflects whatever
        // token was last saved.
        val deviceToken = deviceTokenStorage.fetch()
        val infoBundleJSON = InstallationInfoUtils.getInfoBundle(deviceToken)
        Log.i(LOGGER_TAG, "getInstallationInfo: $infoBundleJSON")
        activity.runOnUiThread {
            activity
                .findViewById<WebView>(R.id.webView)
                .evaluateJavascript("window.$INSTALLATION_INFO_RECEIVER('$infoBundleJSON')", null)
        }
    }

    @JavascriptInterface
    fun openInAppReview() {
        Log.i(LOGGER_TAG, "Call openInAppReview")
        // Inside with, requestReviewFlow and launchReviewFlow are called on the new ReviewManager.
        with(ReviewManagerFactory.create(activity)) {
            val request = requestReviewFlow()
            mpAnalytics.track("Starting App Review Flow", null)
            request.addOnCompleteListener { task ->
                var result = task.isSuccessful
                try {
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        val flow = launchReviewFlow(activity, reviewInfo)
                        flow.addOnCompleteListener {
                            // The flow has finished.
                            mpAnalytics.track("Finished App Review Flow", null)
                        }
                    } else {
                        // An unsuccessful request leaves result false and is reported without a
                        // cause.
                        Bugsnag.notify(RuntimeException("Failed To Request App Review Flow"))
                    }

                } catch (e: Exception) {
                    Bugsnag.notify(RuntimeException("Error openInAppReview", e))
                    result = false

                } finally {
                    // The finally block runs after success, failure and exception alike, so the
                    // page gets one reply per completed request.
                    activity.runOnUiThread {
                        // The value is quoted, so the page receives the string 'true' or 'false'
                        // rather than a boolean.
                        val evaluateJS = "window.$IN_APP_REVIEW_RECEIVER('$result')"
                        activity.findViewById<WebView>(R.id.webView).evaluateJavascript(
                            evaluateJS,
                            null
                        )
                    }
                }
            }
        }

    }
}
