/*
 * Gson model mapping JSON keys "object" and "alert"; hasObject tells whether "object" was present.
 */
package br.com.selviren.multishopping.notifications

import com.google.gson.annotations.SerializedName

internal data class MultiShoppingNotification(
    @SerializedName("object")
    val objectType: MultiShoppingObject?,
    @SerializedName("alert")
    val alertType: MultiShoppingAlert?
) {
    fun hasObject() = objectType != null
}
