/*
 * Builds the web app URL to open, from an Intent or from a path, and appends the stored device
 * token and the app identifier as query parameters. get(intent) takes the path from a "meumulti"
 * deep link in the intent data or from the "path" extra. It falls back to "/" and then delegates
 * to get(path), which reads the token from DeviceTokenStorage.
 */
package br.com.selviren.multishopping.providers

import android.content.Intent
import android.util.Log

private const val LOGGER_TAG = "Multi#UrlProvider"

private const val APP_IDENTIFIER = "br.com.selviren.mind.multishopping"
private const val FIRST_PARAM_CHAR = "?"
private const val NEXT_PARAM_CHAR = "&"
private const val SLASH = "/"
private const val PATH = "path"


class UrlProvider(
    private val deviceTokenStorage: DeviceTokenStorage
) {
    fun get(intent: Intent): String {
        val url = extractUrlFromIntent(intent)
        return url?.let { get(it) } ?: get(SLASH)
    }

    fun get(path: String): String {
        // The leading slash is dropped, so "/home" and "home" both give ".../#/home".
        var formatedUrl = "https://app.shopping.example/#/${path.removePrefix(SLASH)}"

        // Add deviceToken
        deviceTokenStorage.fetch()?.let { deviceToken ->
            val tokenUrl = when {
                // A path that already has "?" gets "&", so "cart?id=1" becomes
                // "...cart?id=1&deviceToken=...".
                formatedUrl.contains(FIRST_PARAM_CHAR) -> {
                    formattedUrl(formatedUrl, deviceToken, NEXT_PARAM_CHAR)
                }
                else -> formattedUrl(formatedUrl, deviceToken, FIRST_PARAM_CHAR)
            }
            tokenUrl?.let { formatedUrl = tokenUrl }
        }

        // Without a stored token, no parameters are added.
        return formatedUrl
    }

    private fun extractUrlFromIntent(intent: Intent): String? = run {
        Log.i(LOGGER_TAG, "extractUrlFromIntent) Data: ${intent.data?.toString()}")
        Log.i(LOGGER_TAG, "extractUrlFromIntent) Extras: ${intent.extras?.getString(PATH)}")

        val subScheme = "meumulti"
        if (intent.data?.toString() != null && intent.data.toString().startsWith(subScheme)) {
            val url = intent.data?.toString()!!
            // Drop the fixed deep link prefix
            url.substring(19)
        } else {
            // Otherwise the path comes from the extras
            val url = intent.extras?.getString(PATH)
            url?.removePrefix(SLASH)
        }
    }

    private fun formattedUrl(url: String?, deviceToken: String?, paramChar: String): String? {
        return "$url${paramChar}deviceToken=$deviceToken&appIdentifier=$APP_IDENTIFIER"
    }


}
