/*
 * Parsed push notification: required title, optional body and navigation path.
 */
package br.com.selviren.multishopping.notifications

data class MultiNotification(val title: String, val body: String? = null, val path: String? = null)
