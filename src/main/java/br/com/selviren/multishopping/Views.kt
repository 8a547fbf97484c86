/*
 * Shows the view, or hides it as GONE so it takes no space.
 */
package br.com.selviren.multishopping

import android.view.View

fun View.changeVisibility(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}
