/*
 * Parses a JSON string into a UserAntecipado with Gson and hands it directly to the callback on
 * the calling thread.
 */
package br.com.selviren.multishopping

import com.google.gson.Gson

class AntecipadoHandler {

    fun login(jsonStr: String, callback: (UserAntecipado) -> Unit) {
        val user = Gson().fromJson(jsonStr, UserAntecipado::class.java)
        callback(user)
    }

    /**
     * Only shoppingSlug is declared non-null.
     */
    data class UserAntecipado(
        val shoppingSlug: String,
        val name: String?,
        val email: String?,
        val documentCPF: String?,
        val token: String?
    )
}
