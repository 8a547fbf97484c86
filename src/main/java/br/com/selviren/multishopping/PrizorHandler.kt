/*
 * Turns a JSON request into the configuration text for the Prizor SDK. signup parses the request
 * into PrizorParams and looks up the credential for its shopping slug. If a credential is found,
 * it passes the text built by getPrizorParams to the callback; if not, it reports to Bugsnag,
 * shows a toast and returns. getPrizorParams builds one object with the credential, fixed styling
 * and environment, an optional sac block and a user block.
 */
package br.com.selviren.multishopping

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import br.com.selviren.multishopping.utils.Credentials

import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.prizor.sdk.PrizorManager

class PrizorHandler(private val context: Context) {

    private val LOGGER_TAG = "Multi#PrizorHandler"
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Gson fills these by field name from the request JSON, and keys that are absent stay null.
     */
    data class PrizorParams(
        val shoppingSlug: String?,
        val name: String?,
        val email: String?,
        val phone: String?,
        val documentCPF: String?,
        val birthdateDay: Int?,
        val birthdateMonth: Int?,
        val birthdateYear: Int?,
        val gender: Int?,
        val contactTitle: String?,
        val contactContent: String?,
        val contactEmail: String?,
        val contactPhone: String?,
        val contactPhoneLabel: String?,
        val contactPhone2: String?,
        val contactPhone2Label: String?,
        val appLogo: String?
    )

    fun signup(jsonStr: String, callback: (String) -> Unit) {
        // Gson skips request keys that match no field here, so such keys never reach the output.
        val params = Gson().fromJson(jsonStr, PrizorParams::class.java)

        Log.d(LOGGER_TAG, "prizor) JSON: $jsonStr")
        Log.d(LOGGER_TAG, "prizor) Shopping: ${params.shoppingSlug}")
        Log.d(LOGGER_TAG, "prizor) User.name: ${params.name}")
        Log.d(LOGGER_TAG, "prizor) User.email: ${params.email}")
        Log.d(LOGGER_TAG, "prizor) User.phone: ${params.phone}")
        Log.d(LOGGER_TAG, "prizor) User.documentCPF: ${params.documentCPF}")
        Log.d(LOGGER_TAG, "prizor) User.birthdate - day: ${params.birthdateDay}, moneth: ${params.birthdateMonth}, year: ${params.birthdateYear}")
        Log.d(LOGGER_TAG, "prizor) Params.appLogo: ${params.appLogo}")
        Log.d(LOGGER_TAG, "prizor) Params.contact - title: ${params.contactTitle}, content: ${params.contactContent}")
        Log.d(LOGGER_TAG, "prizor) Params.contact - phone: ${params.contactPhone}, label ${params.contactPhoneLabel}, email: ${params.contactEmail}")
        Log.d(LOGGER_TAG, "prizor) Params.contact - phone2: ${params.contactPhone2}, label ${params.contactPhone2Label}")

        // An unknown slug throws and parkjacarepagua has none: neither calls the callback, so
        // callers must not wait for it. The failure is reported to Bugsnag and shown in a toast.
        val prizorCredential = try { Credentials.getPrizorCredential(params.shoppingSlug) } catch (e: RuntimeException) { null }
        // Null comes from either a failed lookup or a lookup that returned no credential.
        if (prizorCredential == null) {
            Bugsnag.notify(RuntimeException("onPrizorTap credential not found for shopping: ${params.shoppingSlug}"))
            Toast.makeText(context, "Credential not found, shopping: ${params.shoppingSlug}", Toast.LENGTH_LONG).show()
            return
        }

        Log.d(LOGGER_TAG, "prizor) auth - appid: ${prizorCredential.key}")

        // The callback runs at once on the calling thread, and only on this path.
        callback(getPrizorParams(prizorCredential.key, prizorCredential.secret, params))
    }

    /**
     * Builds a fresh tree on every call, so nothing carries over between signups.
     */
    private fun getPrizorParams(key: String?, secret: String?, params: PrizorParams?): String {
        val prizorConfig = JsonObject()
        val user = JsonObject()
        val emails = JsonArray()
        val emailEntry = JsonObject()
        val sac = JsonObject()

        user.addProperty("name", params?.name)
        user.addProperty("documentNumber", params?.documentCPF)
        user.addProperty("cellphone", params?.phone)
        // Gender is written only when present, so the user block may have no gender key.
        if (params?.gender != null) {
            user.addProperty("gender", params.gender)
        }
        // Only the day decides here: month and year are copied as given, so day 5 with no month
        // still adds month beside day.
        if (params?.birthdateDay != null) {
            user.addProperty("day", params?.birthdateDay)
            user.addProperty("month", params?.birthdateMonth)
            user.addProperty("year", params?.birthdateYear)
        }
        // Emails becomes a one-item array whose entry is always marked as opted in.
        if (params?.email != null) {
            emailEntry.addProperty("email", params.email)
            emailEntry.addProperty("isOptIn", true)
            emails.add(emailEntry)
            user.add("emails", emails)
        }

        if (params?.contactTitle != null) {
            sac.addProperty("title", params.contactTitle)
        }
        if (params?.contactContent != null) {
            sac.addProperty("content", params.contactContent)
        }
        if (params?.contactEmail != null) {
            sac.addProperty("email", params.contactEmail)
        }
        // The caption is tied to its phone: it is written when the phone exists, even if the label
        // is null, and dropped when the phone is missing.
        if (params?.contactPhone != null) {
            sac.addProperty("phone1", params.contactPhone)
            sac.addProperty("phone1caption", params.contactPhoneLabel)
        }
        if (params?.contactPhone2 != null) {
            sac.addProperty("phone2", params.contactPhone2)
            sac.addProperty("phone2caption", params.contactPhone2Label)
        }

        // Without a title, the whole sac block is left out, so a request with only contactEmail
        // yields no sac key.
        if (params?.contactTitle != null) {
            prizorConfig.add("sac", sac)
        }
        prizorConfig.addProperty("appId", key)
        prizorConfig.addProperty("secret", secret)
        // Colors, environment and app name are fixed and never taken from the request.
        prizorConfig.addProperty("accentColor", "#025238")
        prizorConfig.addProperty("accentForegroundColor", "#FFFFFF")
        prizorConfig.addProperty("environment", PrizorManager.Environment.PRODUCTION.toString())
        prizorConfig.addProperty("appName", "Multi")

        if (params?.appLogo != null) {
            prizorConfig.addProperty("appLogo", params.appLogo)
        }

        // User is always attached, even if no user field was given.
        prizorConfig.add("user", user)

        return Gson().toJson(prizorConfig)
    }

}
