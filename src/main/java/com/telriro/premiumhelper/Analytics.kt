/*
 * Builds the library's analytics facade and turns app, onboarding, paywall, purchase, rating,
 * permission and ad activity into named events. The factory function creates the engine, starts
 * its initialisation in a coroutine, and wires in a first-time-use (FTUE) manager plus a Singular
 * manager that configuration can switch off. Most methods send one event through sendEvent, which
 * drops null-valued params before handing the map to the engine. Some methods also notify the FTUE
 * manager or Singular before sending, and the interstitial and Toto methods only forward to the
 * FTUE manager. An extension property turns a purchase timestamp into whole local days.
 */
package com.telriro.premiumhelper

import android.app.Application
import com.telriro.analytics.AnalyticsEngine
import com.telriro.analytics.FtueManager
import com.telriro.analytics.SingularManager
import com.telriro.ads.AdType
import com.telriro.ads.PaidImpressionData
import com.telriro.premiumhelper.app_utils.ExternalUtils
import com.telriro.premiumhelper.billing.ActivePurchase
import com.telriro.premiumhelper.billing.ActivePurchaseInfo
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataLogger
import com.telriro.premiumhelper.util.AppInstanceId
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.PermissionsStage
import com.telriro.premiumhelper.util.theme.UiMode
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

private const val NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS = "Not documented in https://docs.example/spreadsheets/d/approved-events"
/**
 * Wires one engine into both the facade and the FTUE manager, so FTUE milestones and ordinary
 * events go to the same engine.
 */
internal fun Analytics(
    application: Application,
    scope: CoroutineScope,
    configuration: Configuration,
    utils: ExternalUtils,
    appInstanceId: AppInstanceId,
    debugDataLogger: DebugDataLogger
): Analytics {
    val analyticsEngine = AnalyticsEngine(application, utils, debugDataLogger, scope)
    // Init runs in a coroutine on the given scope, so the facade is returned without waiting for
    // it to finish.
    scope.launch { analyticsEngine.init(appInstanceId.get(), "", configuration.isDebugMode) }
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
 * Counts calendar days between the purchase date and today in the device's default time zone, not
 * elapsed 24-hour periods. For example, a purchase at 23:30 checked at 00:10 the next day gives 1.
 * A purchaseTime later than now gives a negative value.
 */
internal val ActivePurchaseInfo.daysSincePurchase: Int
    get() {
        val currentZoneId = TimeZone.getDefault().toZoneId()
        val purchaseDate = Instant.ofEpochMilli(purchaseTime).atZone(currentZoneId).toLocalDate()
        val today = LocalDate.now()

        return ChronoUnit.DAYS.between(purchaseDate, today).toInt()
    }

/**
 * The library's analytics events. Each on* call sends one event through the engine (params with a
 * null value are left out); the first-time events go on to the FTUE manager, revenue to Singular.
 */
class Analytics internal constructor(
    private val engine: AnalyticsEngine,
    internal val ftueManager: FtueManager,
    private val singularManager: SingularManager?
) {
    /**
     * filterValues still yields Map<String, Any?>, so the cast is needed. After filtering no value
     * is null, which the cast relies on. For example, mapOf("referrer" to null) reaches the engine
     * as an empty map.
     */
    fun sendEvent(name: String, params: Map<String, Any?> = emptyMap()) {
        @Suppress("UNCHECKED_CAST")
        engine.sendEvent(name, params.filterValues { it != null } as Map<String, Any>)
    }

    /**
     * Shared params for paywall events. A null layoutId produces no layout_id key once sendEvent
     * filters the map, and the paywall type is sent as its lowercased enum name.
     */
    private fun paywallParams(source: String, paywallType: PaywallType, layoutId: String?, screenMode: UiMode) = mapOf(
        "source" to source,
        "paywall_type" to paywallType.name.lowercase(),
        "layout_id" to layoutId,
        "screen_mode" to screenMode.value
    )

    fun onAppInstall(referrer: String?) = sendEvent("Install", mapOf("referrer" to referrer))

    /**
     * The FTUE manager is told about the open before the event is sent. days_since_purchase is
     * left out when there is no active purchase.
     */
    fun onAppOpen(source: String, referrer: String?, activePurchaseInfo: ActivePurchaseInfo?, hasHistoryPurchases: Boolean) {
        ftueManager.onAppOpened()
        sendEvent("App_open", mapOf(
            "source" to source,
            "referrer" to referrer,
            "days_since_purchase" to activePurchaseInfo?.daysSincePurchase,
            "has_history_purchases" to hasHistoryPurchases
        ))
    }

    fun onExitApp(source: String?, type: String) = sendEvent("Exit_app", mapOf("source" to source, "type" to type))

    fun onAppEnteredBackground(source: String?) = sendEvent("App_background", mapOf("source" to source))

    fun onIntroStart() {
        ftueManager.onIntroShown()
        sendEvent("Intro_start")
    }

    /**
     * Response code and latency are optional, so the Toto fields are omitted rather than sent as
     * null when no result is available.
     */
    fun onOnboardingPaywall(sku: String, totoResponseCode: Int?, totoLatency: Long?, isInitTimerExpired: Boolean) {
        ftueManager.onStartLikeProShown()
        sendEvent("Onboarding_paywall", mapOf(
            "sku" to sku,
            "toto_response_code" to totoResponseCode,
            "toto_latency" to totoLatency,
            "init_timer_expired" to isInitTimerExpired
        ))
    }

    fun onOnboardingPaywallComplete(sku: String, hasProductDetails: Boolean) =
        sendEvent("Onboarding_paywall_complete", mapOf("sku" to sku, "has_product_details" to hasProductDetails))

    fun onRelaunch(sku: String) = sendEvent("Relaunch", mapOf("sku" to sku))

    fun onPremiumError(error: String) = sendEvent("Premium_error", mapOf("error" to error))

    /**
     * Map plus a pair appends the sku key. If a key were already present, the right-hand value
     * would replace it.
     */
    fun onPurchaseImpression(sku: String, source: String, paywallType: PaywallType, layoutId: String?, screenMode: UiMode) =
        sendEvent("Purchase_impression", paywallParams(source, paywallType, layoutId, screenMode) + ("sku" to sku))

    fun onPurchaseImpressionLoadFail(source: String, sku: String, paywallType: PaywallType, error: String) = sendEvent(
        "Purchase_impression_load_fail",
        mapOf("source" to source, "sku" to sku, "paywall_type" to paywallType.name.lowercase(), "error" to error)
    )

    fun onPurchaseStarted(source: String, sku: String, paywallType: PaywallType, layoutId: String?, screenMode: UiMode) =
        sendEvent("Purchase_started", paywallParams(source, paywallType, layoutId, screenMode) + ("sku" to sku))

    fun onPurchaseSuccess(
        source: String,
        sku: String,
        purchase: ActivePurchase?,
        orderId: String?,
        paywallType: PaywallType,
        layoutId: String?,
        screenMode: UiMode
    ) {
        // Singular only hears about the purchase when both the purchase and the manager are
        // present. The Purchase_success event is sent in every case, with order_id dropped when
        // null.
        purchase?.let { singularManager?.onPurchaseSuccess(it) }
        sendEvent("Purchase_success", paywallParams(source, paywallType, layoutId, screenMode) + mapOf("sku" to sku, "order_id" to orderId))
    }

    fun onPurchaseFailed(
        source: String,
        sku: String,
        responseCode: Int,
        debugMessage: String?,
        paywallType: PaywallType,
        layoutId: String?,
        screenMode: UiMode
    ) = sendEvent(
        "Purchase_failed",
        paywallParams(source, paywallType, layoutId, screenMode) + mapOf("sku" to sku, "response_code" to responseCode, "message" to debugMessage)
    )

    /**
     * Unlike the other paywall events, the close event carries no sku.
     */
    fun onPurchaseCloseButtonClicked(source: String, paywallType: PaywallType, layoutId: String?, screenMode: UiMode) =
        sendEvent("Purchase_close", paywallParams(source, paywallType, layoutId, screenMode))

    fun onPremiumJsonLoaded(language: String, loadTime: String, layoutId: String?, isFallback: Boolean) = sendEvent(
        "Premium_json_loaded",
        mapOf("language" to language, "load_time" to loadTime, "layout_id" to layoutId, "is_fallback" to isFallback)
    )

    /**
     * The error is sent as its toString() form, which for a Throwable includes the class name and
     * message.
     */
    fun loadPremiumJsonFailed(error: Throwable) = sendEvent("Premium_json_load_failed", mapOf("error" to error.toString()))

    fun onPremiumImageCached(layoutId: String?, duration: String) =
        sendEvent("Premium_image_cached", mapOf("layout_id" to layoutId, "duration" to duration))

    fun onRateUsShown() = sendEvent("Rate_us_shown")

    fun onRating(grade: Int, type: String, action: String, source: String, isDebug: Boolean) = sendEvent(
        "Rate_us",
        mapOf("grade" to grade, "type" to type, "action" to action, "source" to source, "is_debug" to isDebug)
    )

    fun onRateUsPositive() = sendEvent("Rate_us_positive")

    fun onRateReviewDone() {
        ftueManager.onRateReviewDone()
        sendEvent("Rate_review_done")
    }

    /**
     * All four permission events send the stage as its lowercased enum name, matching how paywall
     * and ad types are encoded.
     */
    fun onPermissionsView(stage: PermissionsStage) = sendEvent("Permissions_view", mapOf("stage" to stage.name.lowercase()))

    fun onPermissionsGranted(stage: PermissionsStage) = sendEvent("Permissions_granted", mapOf("stage" to stage.name.lowercase()))

    fun onPermissionsNotGranted(stage: PermissionsStage) = sendEvent("Permissions_not_granted", mapOf("stage" to stage.name.lowercase()))

    fun onPermissionsDismissed(stage: PermissionsStage) = sendEvent("Permissions_dismissed", mapOf("stage" to stage.name.lowercase()))

    fun onAdClick(type: AdType) = sendEvent("Ad_clicked", mapOf("type" to type.name.lowercase()))

    fun onAdShown(type: AdType) = sendEvent("Ad_shown", mapOf("type" to type.name.lowercase()))

    fun onAdRewarded(type: AdType) = sendEvent("Ad_rewarded", mapOf("type" to type.name.lowercase()))

    fun onExitAdShown() = sendEvent("Exit_ad_shown")

    /**
     * Singular receives the raw impression data, while the event carries lowercased provider and
     * ad-type names alongside network, currency and revenue.
     */
    fun onPaidImpression(data: PaidImpressionData) {
        singularManager?.onPaidAdImpression(data)
        sendEvent("Paid_ad_impression", mapOf(
            "ad_provider" to data.adsProvider.name.lowercase(),
            "ad_unit_id" to data.adUnitId,
            "ad_type" to data.adType.name.lowercase(),
            "network" to data.networkName,
            "currency" to data.currency,
            "value" to data.revenue
        ))
    }

    /**
     * These interstitial and Toto methods send no event of their own; they only report to the FTUE
     * manager.
     */
    fun onInterstitialImpression() = ftueManager.onInterstitialImpression()

    fun onInterstitialShown() = ftueManager.onInterstitialShown()

    fun onInterstitialLoaded() = ftueManager.onInterstitialLoaded()

    fun onFirstInterstitialNoFill() = ftueManager.onFirstInterstitialNoFill()

    fun onFirstInterstitialNetworkError() = ftueManager.onFirstInterstitialNetworkError()

    fun onFirstTotoResult(success: Boolean) = ftueManager.onTotoResult(success)
}
