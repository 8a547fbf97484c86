/*
 * Feeds messages straight to MultiShoppingMessagingService and reads back what it posts through
 * Robolectric's NotificationManager shadow. Data pushes with an "object" or an "alert", and
 * notification pushes, are expected to post one notification on our channel; anything else is left
 * to Mixpanel. A new token is expected in DeviceTokenStorage and, once the main looper has run, in
 * the live MainActivity's WebView.
 */
package br.com.selviren.multishopping

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import br.com.selviren.multishopping.notifications.MultiShoppingMessagingService
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.view.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Pushes become our notification (or Mixpanel's), a new token is stored and reaches the page.
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * Builds and creates a fresh service on each call. Posted notifications outlive it because the
     * application's NotificationManager keeps them.
     */
    private fun service() = Robolectric.buildService(MultiShoppingMessagingService::class.java).create().get()

    /**
     * Each pair becomes a string entry of the Bundle that RemoteMessage wraps, so the keys are the
     * raw keys a push would carry.
     */
    private fun receive(vararg pairs: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))

    private fun posted() = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    ).allNotifications

    /**
     * Returns title and text together, with null where an extra is missing, so one assertEquals
     * checks both.
     */
    private fun Notification.titleAndText() =
        listOf(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

    @Test
    fun dataPushWithObjectPostsNotificationOpeningMainActivityAtPath() {
        receive("data" to """{"object":{"text":{"title":"Promoção","body":"50% off"},"type":"coupon","path":"/cupons/9"}}""")
        // single() also fails when more than one notification was posted, so this proves the push
        // posted exactly one.
        val notification = posted().single()
        assertEquals(listOf("Promoção", "50% off"), notification.titleAndText())
        assertEquals("default_channel", notification.channelId)
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorPrimaryDark), notification.color)
        // The shadow of the PendingIntent gives back the Intent it was made from, so the tap
        // target and its "path" extra can be checked.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("/cupons/9", intent.getStringExtra("path"))
    }

    @Test
    fun alertPushAndNotificationPushPostTheirTitleAndBody() {
        receive("data" to """{"alert":{"title":"Aviso","text":"Loja fechada"}}""")
        assertEquals(listOf("Aviso", "Loja fechada"), posted().single().titleAndText())
        // The gcm.n. keys make this a notification message, whose title and body come from
        // gcm.n.title and gcm.n.body. The remaining key is a plain data entry.
        receive("gcm.n.e" to "1", "gcm.n.title" to "Oi", "gcm.n.body" to "Corpo", "campanha" to "7")
        // single() after two pushes shows that one notification is left posted, not two.
        assertEquals(listOf("Oi", "Corpo"), posted().single().titleAndText())
    }

    @Test
    fun otherPayloadGoesToMixpanelAndPostsNothingOfOurs() {
        receive("mp_message" to "Oi do Mixpanel")
        val notification = posted().single()
        assertEquals("Oi do Mixpanel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A channel other than ours tells the Mixpanel notification apart from one this service
        // posts.
        assertNotEquals("default_channel", notification.channelId)
    }

    @Test
    fun newTokenIsStoredAndLiveMainActivityHandsItToThePage() {
        // Set up first, so the activity is live when the token arrives.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service().onNewToken("tok9")
        // Runs the work posted to the main looper, so the stored token and the script handed to
        // the page can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tok9", GlobalContext.get().get<DeviceTokenStorage>().fetch())
        assertEquals(
            "window.onReceivedInstallationInfo('{\"deviceToken\":\"tok9\"}')",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript
        )
    }
}
