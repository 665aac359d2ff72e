/*
 * DebugDataManager implements this interface. addAdsLog also carries a colour tint that is stored
 * with the entry.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

/**
 * Takes the debug log entries the library produces: analytics events and ad manager logs.
 */
interface DebugDataLogger {
    fun addAnalyticsEvent(name: String, details: String)

    fun addAdsLog(message: String, tintColor: Int)
}
