/*
 * Turns a Firebase RemoteMessage into a MultiNotification, or null. A JSON string under the "data"
 * key is parsed with Gson into MultiShoppingNotification, whose object or alert part supplies the
 * fields. Otherwise the message's notification title and body are used. Errors go to Bugsnag along
 * with the raw data map.
 */
package br.com.selviren.multishopping.notifications

import com.bugsnag.android.Bugsnag
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

object NotificationParser {

    fun parse(remoteMessage: RemoteMessage): MultiNotification? {
        val data = remoteMessage.data
        var notification: MultiNotification? = null

        try {
            // The JSON payload takes priority even when a notification block is also present.
            if (data.containsKey("data")) {
                notification = readFromJsonMulti(data["data"])
            } else if (remoteMessage.notification != null) {
                notification =
                    MultiNotification(remoteMessage.notification!!.title!!, remoteMessage.notification!!.body)
            }
        } catch (exception: Exception) {
            // Any failure, including malformed JSON or a null title hitting !!, is
            // reported here, and the method then returns null.
            Bugsnag.notify("MultiNotification Error", exception.message + "|" + data, exception.stackTrace, null)
        }

        return notification
    }

    private fun readFromJsonMulti(data: String?): MultiNotification? {
        val objectNotification = Gson().fromJson(data, MultiShoppingNotification::class.java)
        if (objectNotification != null) {
            // The object form supplies title, body and path. The alert form supplies no path.
            return if (objectNotification.hasObject()) {
                MultiNotification(
                    objectNotification.objectType!!.text.title,
                    objectNotification.objectType!!.text.body,
                    objectNotification.objectType!!.path
                )
            } else {
                MultiNotification(objectNotification.alertType!!.title, objectNotification.alertType!!.text)
            }
        }

        // Reached when Gson yields null, as it does for a null input string.
        return null
    }

}
