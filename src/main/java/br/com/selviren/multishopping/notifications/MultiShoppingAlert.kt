/*
 * Alert with a required title and optional text inside notification payloads.
 */
package br.com.selviren.multishopping.notifications

internal data class MultiShoppingAlert(
    val title: String,
    val text: String?
)
