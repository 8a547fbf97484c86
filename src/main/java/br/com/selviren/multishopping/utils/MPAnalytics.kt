package br.com.selviren.multishopping.utils

import android.content.Context

import br.com.selviren.multishopping.R

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

/**
 * Thin wrapper over Mixpanel, with the project token from R.string.mixpanel_token.
 */
class MPAnalytics(context: Context) {

    private val mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token))

    fun track(event: String, properties: JSONObject?) {
        mixpanel.track(event, properties)
    }
}
