/*
 * Generic contract for saving one item and fetching it back, possibly as null.
 */
package br.com.selviren.multishopping.providers

interface Storage<T> {
    fun save(item: T)
    fun fetch(): T?
}
