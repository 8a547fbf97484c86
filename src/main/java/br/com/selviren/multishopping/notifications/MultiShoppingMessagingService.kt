/*
 * Extends Mixpanel's FCM service to handle token refresh and incoming pushes. A new token is
 * passed to the superclass, saved through the injected DeviceTokenStorage, then announced with a
 * broadcast whose action is INTENT_MESSAGING_SERVICE. Each incoming message is first given to
 * NotificationParser. A non-null result is shown by this service as a notification that opens
 * MainActivity with the path. A null result hands the message to the Mixpanel superclass instead.
 */
package br.com.selviren.multishopping.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import br.com.selviren.multishopping.R
import br.com.selviren.multishopping.providers.DeviceTokenStorage
import br.com.selviren.multishopping.view.MainActivity

import com.google.firebase.messaging.RemoteMessage
import com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService

import org.koin.android.ext.android.inject

/**
 * Extra key for the path; notificationBuilder uses the same literal "path".
 */
const val INTENT_MESSAGING_PATH = "path"
const val INTENT_MESSAGING_SERVICE = "br.com.selviren.mind.multishopping.MessagingService"

internal const val LOGGER_TAG = "Multi#MessagingService"
/**
 * Every notification is posted with this fixed id, so a new one replaces the one still showing.
 */
internal const val NOTIFICATION_ID = 0
internal const val CHANNEL = "MULTISHOPPING_CHANNEL"

class MultiShoppingMessagingService : MixpanelFCMMessagingService() {

    private val deviceTokenStorage by inject<DeviceTokenStorage>()

    override fun onNewToken(token: String) {

        Log.i(LOGGER_TAG, "New DeviceToken: $token")

        // The superclass gets the token before it is stored locally and before the broadcast goes
        // out.
        super.onNewToken(token)

        deviceTokenStorage.save(token)

        // The broadcast carries no extras; receivers must read the token from DeviceTokenStorage.
        sendBroadcast(Intent().apply {
            action = INTENT_MESSAGING_SERVICE
        })
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(LOGGER_TAG, "New remoteMessage: ${remoteMessage.data?.toString()}")

        val notification = NotificationParser.parse(remoteMessage = remoteMessage)
        if (notification != null) {
            sendNotification(notification.title, notification.body, notification.path)
        } else {
            // Messages the parser cannot turn into a notification fall back to Mixpanel's own
            // handling.
            super.onMessageReceived(remoteMessage)
        }
    }

    private fun sendNotification(title: String, body: String? = null, path: String? = null) {
        Log.i(LOGGER_TAG, "Send Notification: $title/$body/$path")
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating a channel whose id already exists leaves it
        // in place, so doing this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder(path, channelId, title, body, defaultSoundUri).build())
    }

    private fun notificationBuilder(
        path: String?,
        channelId: String,
        title: String,
        body: String? = null,
        defaultSoundUri: Uri?
    ): NotificationCompat.Builder {
        val intent = Intent(this@MultiShoppingMessagingService, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The path goes under both "branch" and "path" keys.
        intent.putExtra("branch", path)
        intent.putExtra("branch_force_new_session", true)
        intent.putExtra("path", path)
        // Request code 0 and an intent that matches each time mean one PendingIntent is reused.
        // FLAG_UPDATE_CURRENT swaps in the latest extras, so tapping opens the newest path.
        val pendingIntent = PendingIntent.getActivity(this@MultiShoppingMessagingService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val backgroundColor = ContextCompat.getColor(this@MultiShoppingMessagingService, R.color.colorPrimaryDark)

        return NotificationCompat.Builder(this@MultiShoppingMessagingService, channelId).apply {
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setSmallIcon(R.drawable.ic_push_notification)
            setColor(backgroundColor)
            setContentTitle(title)
            setContentText(body)
            // Big-text style lets a long body expand past one line.
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setAutoCancel(true)
            setSound(defaultSoundUri)
            // The pattern alternates wait and vibrate in milliseconds: wait 500, vibrate 1000,
            // three times, then a final 500 wait.
            setVibrate(longArrayOf(500, 1000, 500, 1000, 500, 1000, 500))
            setContentIntent(pendingIntent)
        }
    }
}
