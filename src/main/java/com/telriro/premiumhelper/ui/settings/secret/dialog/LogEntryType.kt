/*
 * Log categories, each with a fixed integer id.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

enum class LogEntryType(val id: Int) {
    ANALYTICS(0),
    NETWORK(1),
    ADS(2)
}
