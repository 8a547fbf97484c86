package br.com.selviren.multishopping.utils

import org.json.JSONException
import org.json.JSONObject

object AppInfoUtils {

    @Throws(JSONException::class)
    fun getInfoBundle(): String {
        val ajson = JSONObject()

        ajson.put("platform", "Android")
        // All values are fixed strings. versionCode is stored as the string "67", not a number.
        ajson.put("versionCode", 67.toString())
        ajson.put("versionName", "202104201123")

        return ajson.toString()
    }

}
