/*
 * Returns the device token as one-field JSON text; a null token gives {}.
 */
package br.com.selviren.multishopping.utils

import org.json.JSONObject

object InstallationInfoUtils {

    fun getInfoBundle(deviceToken: String?): String {
        val json = JSONObject()
        json.put("deviceToken", deviceToken)
        return json.toString()
    }
}
