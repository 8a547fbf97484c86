/*
 * Persists the push device token in SharedPreferences under one fixed key, as a Storage<String>.
 */
package br.com.selviren.multishopping.providers

import android.content.SharedPreferences
import android.util.Log

private const val LOGGER_TAG = "Multi#DeviceTokenStorag"

class DeviceTokenStorage(private val sharedPreferences: SharedPreferences) : Storage<String> {

    private companion object {
        const val PUSH_TOKEN = "push_token"
    }

    override fun save(item: String) {
        // apply() writes asynchronously, and each save overwrites the previous token.
        sharedPreferences.edit().putString(PUSH_TOKEN, item).apply()
        Log.d(LOGGER_TAG, "Device Token Saved")
    }

    /**
     * Null until a token has been saved.
     */
    override fun fetch(): String? = sharedPreferences.getString(PUSH_TOKEN, null)

}
