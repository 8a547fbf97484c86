/*
 * Pairs a required notification title with an optional body.
 */
package br.com.selviren.multishopping.notifications

internal data class MultiShoppingNotificationText(
    val title: String,
    val body: String?
)
