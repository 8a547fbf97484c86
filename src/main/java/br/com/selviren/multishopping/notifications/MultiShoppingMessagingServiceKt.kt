package br.com.selviren.multishopping.notifications

/**
 * Must match the "path" extra key set in notificationBuilder.
 */
const val INTENT_MESSAGING_PATH = "path"
const val INTENT_MESSAGING_SERVICE = "br.com.selviren.mind.multishopping.MessagingService"

internal const val LOGGER_TAG = "Multi#MessagingService"
internal const val NOTIFICATION_ID = 0
internal const val CHANNEL = "MULTISHOPPING_CHANNEL"
