/*
 * Holds a notification's text, an optional type string and its path.
 */
package br.com.selviren.multishopping.notifications

internal data class MultiShoppingObject(
    val text: MultiShoppingNotificationText,
    val type: String?,
    val path: String
)
