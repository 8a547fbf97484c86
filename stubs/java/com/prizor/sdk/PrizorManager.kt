package com.prizor.sdk

import android.app.AlertDialog
import android.content.Context

import org.json.JSONObject

/**
 * Stand-in for the Prizor SDK (com.prizor.sdk), which no package serves here. It takes the
 * configuration JSON the app builds (PrizorHandler) and shows the user's name and the
 * SAC title and contact on a plain dialog.
 */
object PrizorManager {

    enum class Environment { PRODUCTION }

    fun start(context: Context, configuration: String) {
        val config = JSONObject(configuration)

        val lines = mutableListOf(config.optJSONObject("user")?.optString("name").orEmpty())
        config.optJSONObject("sac")?.let { sac ->
            listOf("title", "content", "email", "phone1", "phone2").mapTo(lines) { sac.optString(it) }
        }

        AlertDialog.Builder(context)
            .setTitle(config.optString("appName"))
            .setMessage(lines.filter { it.isNotEmpty() }.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
