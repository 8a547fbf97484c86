package br.com.selviren.multishopping.listener

/**
 * Logcat tag for every parking callback in this package.
 */
internal const val LOGGER_TAG = "Multi#ParkingListener"
