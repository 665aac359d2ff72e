package com.telriro.premiumhelper

import android.app.Application
import com.telriro.analytics.AnalyticsEngine
import com.telriro.analytics.FtueManager
import com.telriro.analytics.SingularManager
import com.telriro.premiumhelper.app_utils.ExternalUtils
import com.telriro.premiumhelper.billing.ActivePurchaseInfo
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataLogger
import com.telriro.premiumhelper.util.AppInstanceId
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

private const val NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS = "Not documented in https://docs.example/spreadsheets/d/approved-events"
internal fun Analytics(
    application: Application,
    scope: CoroutineScope,
    configuration: Configuration,
    utils: ExternalUtils,
    appInstanceId: AppInstanceId,
    debugDataLogger: DebugDataLogger
): Analytics {
    // One engine instance is shared by the FTUE manager and the returned Analytics.
    val analyticsEngine = AnalyticsEngine(application, utils, debugDataLogger, scope)
    return Analytics(
        engine = analyticsEngine,
        ftueManager = FtueManager(application, analyticsEngine),
        singularManager =
            if (configuration.get(BuildConfig.PH_SINGULAR_ENABLED) == true) {
                SingularManager(
                        application,
                        scope,
                        appInstanceId
                    )
            } else {
                Timber.d("[SingularManager] Singular disabled by configuration (PH_SINGULAR_ENABLED=false).")
                null
            }
    )
}

/**
 * Counts calendar-date boundaries in the device's default zone, not elapsed 24-hour periods: a
 * purchase at 23:50 yesterday gives 1 ten minutes later. A future purchase time gives a negative
 * value.
 */
internal val ActivePurchaseInfo.daysSincePurchase: Int
    get() {
        val currentZoneId = TimeZone.getDefault().toZoneId()
        val purchaseDate = Instant.ofEpochMilli(purchaseTime).atZone(currentZoneId).toLocalDate()
        val today = LocalDate.now()

        return ChronoUnit.DAYS.between(purchaseDate, today).toInt()
    }
