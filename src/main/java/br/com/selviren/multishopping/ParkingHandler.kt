/*
 * Deserializes a parking user from JSON with Gson, writes selected fields to the debug log, then
 * passes the object to the callback on the calling thread. The token, codigo and chave fields are
 * parsed but not logged.
 */
package br.com.selviren.multishopping

import android.util.Log

import com.google.gson.Gson

private const val LOGGER_TAG = "Multi#ParkingHandler"

class ParkingHandler {
    fun login(jsonStr: String, callback: (UserParking) -> Unit){
        // Gson builds the data class without running its Kotlin constructor, so shoppingSlug can
        // still be null when the key is missing from the JSON.
        val user = Gson().fromJson(jsonStr, UserParking::class.java)
        Log.d(LOGGER_TAG, "estacionamento) Shopping: ${user.shoppingSlug}")
        Log.d(LOGGER_TAG, "estacionamento) Type: ${user.type}")
        Log.d(LOGGER_TAG, "estacionamento) User.id: ${user.id}")
        Log.d(LOGGER_TAG, "estacionamento) User.name: ${user.name}")
        Log.d(LOGGER_TAG, "estacionamento) User.lastName: ${user.lastName}")
        Log.d(LOGGER_TAG, "estacionamento) User.email: ${user.email}")
        Log.d(LOGGER_TAG, "estacionamento) User.phone: ${user.phone}")
        Log.d(LOGGER_TAG, "estacionamento) User.documentCPF: ${user.documentCPF}")
        Log.d(LOGGER_TAG, "estacionamento) PromoName: ${user.promoName}")
        Log.d(LOGGER_TAG, "estacionamento) PromoId: ${user.promoId}")
        callback(user)
    }

    /**
     * promoId is an Int, so a fractional JSON number for it makes fromJson throw rather than
     * truncate.
     */
    data class UserParking(
        val shoppingSlug: String,
        val type: String?,
        val id: String?,
        val name: String?,
        val lastName: String?,
        val email: String?,
        val phone: String?,
        val documentCPF: String?,
        val token: String?,
        val codigo: String?,
        val chave: String?,
        val promoName: String?,
        val promoId: Int?
    )
}
