/*
 * Wraps a FirebaseAnalytics instance so callers can set user properties and log events whose
 * parameters arrive as a JSON object string. log turns that string into a Bundle, keeping only
 * top-level String, Int and Double values. Any other value type is dropped with a warning. Empty
 * or unparseable text yields an empty Bundle, so the event is still sent without parameters.
 */
package br.com.selviren.multishopping

import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import org.json.JSONException
import org.json.JSONObject

private const val LOGGER_TAG = "Multi#FirebaseAnalytics"

class Analytics(private val firebaseAnalytics: FirebaseAnalytics) {

    fun userProperty(name: String, value: String) {
        firebaseAnalytics.setUserProperty(name, value)
    }

    fun log(name: String, params: String) {
        firebaseAnalytics.logEvent(name, params.bundleFromJson())
    }

    /**
     * Booleans, nested objects and arrays reach the else branch and are left out of the Bundle
     * instead of failing the conversion.
     */
    private fun String.bundleFromJson(): Bundle {
        if (this.isEmpty()) return Bundle()
        val ret = try {
                val bundle = Bundle()
                val obj = JSONObject(this)
                val keys = obj.keys()
                for (key in keys) {
                    val value = obj.get(key)
                    when(value) {
                        is String -> {
                            bundle.putString(key, value)
                        }
                        is Int -> {
                            bundle.putInt(key, value)
                        }
                        is Double -> {
                            bundle.putDouble(key, value)
                        }
                        else -> {
                            Log.w(LOGGER_TAG, "Value for key $key not one of [String, Integer, Double]")
                        }
                    }
                }
                bundle
        } catch (e: JSONException) {
            Bundle()
        }

        return ret
    }

}
