/*
 * Serializes fixed app info (the platform, version code and version name, all as strings) into a
 * JSON object string.
 */
package br.com.selviren.multishopping.utils

import org.json.JSONException
import org.json.JSONObject

object AppInfoUtils {

    @Throws(JSONException::class)
    fun getInfoBundle(): String {
        val json = JSONObject()

        json.put("platform", "Android")
        json.put("versionCode", 67.toString())
        json.put("versionName", "202104201123")

        return json.toString()
    }

}
