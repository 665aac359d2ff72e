/*
 * Records one-time first-user-experience analytics events through AnalyticsEngine, sending each
 * named event only once per install and only when the app was not installed from an update. Every
 * public callback goes through trackEvent, which checks and then sets a per-event flag in the
 * ftue_analytics preferences, so repeat calls after the first send do nothing. Some callbacks also
 * keep in-memory state (splash timing, which screens appeared, the toto result) that
 * onOnboardingFinished reports, so those callbacks need to run before it. The interstitial load
 * start and complete events are paired by request id.
 */
package com.telriro.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.content.edit
import com.telriro.premiumhelper.util.PremiumHelperUtils
import timber.log.Timber

class FtueManager(
    private val application: Application,
    private val analytics: AnalyticsEngine
) {
    private companion object {
        private const val NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS = "Not documented in https://sheets.example/approved-events"
    }

    /**
     * Keys are event names; a true value means the event was already sent, and unlike the fields
     * below it survives process restarts.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("ftue_analytics", Context.MODE_PRIVATE)

    /**
     * These flags start false or zero in every process and only feed the onboarding-finished
     * parameters.
     */
    private var consentShown = false
    private var introShown = false
    private var paywallShown = false
    private var splashStartTime = 0L
    private var splashTimeMillis = 0L
    private var totoSuccess = false

    /**
     * Set only when Interstitial_load_start was actually sent; onInterstitialLoadComplete drops
     * any completion whose id differs, including when this is still null.
     */
    private var pendingInterstitialLoadRequestId: String? = null

    private fun isEventTracked(eventName: String) : Boolean {
        return prefs.getBoolean(eventName, false)
    }

    private fun isFtueSupported(): Boolean {
        return !PremiumHelperUtils.isInstalledFromUpdate(application)
    }

    private fun markEventAsTracked(eventName: String) {
        prefs.edit { putBoolean(eventName, true) }
    }

    /**
     * Returns true only if the event was sent on this call, and false when the install came from
     * an update or the flag for this name is already set. The flag is written right after sending,
     * so a second call with the same name sends nothing.
     */
    private fun trackEvent(name: String, params: Map<String, Any> = emptyMap()): Boolean {
        if (isFtueSupported() && !isEventTracked(name)) {
            Timber.d("FtueManager: trackEvent $name")
            analytics.sendEvent(name, params)
            markEventAsTracked(name)
            return true
        }
        return false
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onSplashStarted() {
        // The start time is recorded even when the event was already sent, so splash duration is
        // still measured on later launches.
        splashStartTime = SystemClock.elapsedRealtime()
        trackEvent("First_splash_screen_shown")
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onSplashFinished() {
        // Skipped when onSplashStarted never ran in this process. Example: a start at 10_000 ms
        // and a finish at 12_500 ms of elapsedRealtime give 2_500.
        if (splashStartTime > 0) {
            splashTimeMillis = SystemClock.elapsedRealtime() - splashStartTime
        }
    }

    fun onAppOpened() {
        trackEvent("First_app_open")
    }

    fun onConsentShown() {
        consentShown = true
        trackEvent("First_consent_shown")
    }

    fun onConsentAccepted() {
        trackEvent("First_consent_accepted")
    }

    fun onIntroShown() {
        introShown = true
        trackEvent("First_intro_shown")
    }

    fun onStartLikeProShown() {
        paywallShown = true
        trackEvent("First_start_like_a_pro_shown")
    }

    fun onHappyMoment() {
        trackEvent("First_happy_moment")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onRateReviewDone() {
        trackEvent("First_rate_review_done")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onMainActivityShown() {
        trackEvent("First_main_activity_shown")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onBannerLoaded() {
        trackEvent("First_banner_loaded")
    }

    fun onInterstitialLoadStart(
        requestId: String,
        waitOnSplash: Boolean,
        timeoutInSeconds: Int,
        network: String
    ) {
        // The request id is remembered only for the first load start ever sent; later starts
        // return false and leave the pending id as it was.
        if (trackEvent(
                "Interstitial_load_start",
                mapOf(
                    "request_id" to requestId,
                    "wait_on_splash" to waitOnSplash,
                    "timeout_in_seconds" to timeoutInSeconds,
                    "network" to network,
                )
            )
        ) {
            pendingInterstitialLoadRequestId = requestId
        }
    }

    fun onFirstInterstitialNoFill() {
        trackEvent("No_fill_for_first_interstitial")
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onFirstInterstitialNetworkError() {
        trackEvent("Failure_from_network_connectivity")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onInterstitialLoaded() {
        trackEvent("First_interstitial_loaded")
    }

    fun onInterstitialLoadComplete(
        requestId: String,
        isSuccess: Boolean,
        loadTimeMillis: Long,
        waitOnSplash: Boolean,
        splashAlreadyExited: Boolean,
        failReason: String? = null,
        errorCode: String? = null
    ) {
        // A different id, or no start sent in this process, means nothing is reported.
        if (requestId != pendingInterstitialLoadRequestId) {
            return
        }
        trackEvent(
            "Interstitial_load_complete",
            buildMap {
                put("request_id", requestId)
                put("status", if (isSuccess) "success" else "fail")
                put("load_time_ms", loadTimeMillis)
                put("wait_on_splash", waitOnSplash)
                put("splash_already_exited", splashAlreadyExited)
                // A null reason or code leaves its key out of the map instead of sending a null
                // value.
                failReason?.let { put("fail_reason", it) }
                errorCode?.let { put("error_code", it) }
            }
        )
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onInterstitialShown() {
        trackEvent("First_interstitial_shown")
    }

    fun onBannerImpression() {
        trackEvent("First_banner_impression")
    }

    fun onInterstitialImpression() {
        trackEvent("First_interstitial_impression")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onTotoResult(success: Boolean) {
        totoSuccess = success
        // The result is stored either way, but only a success sends the event.
        if (success) {
            trackEvent("First_toto_response")
        }
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onRateInAppReviewShown() {
        trackEvent("First_rate_in_app_review_shown")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onStartLikeAProPriceShown() {
        trackEvent("First_start_like_a_pro_price_shown")
    }

    @Deprecated(NOT_DOCUMENTED_IN_SHEETS_APPROVED_EVENTS)
    fun onOnboardingFinished() {
        // Values reflect calls made in this process only; for example, if onIntroShown ran in an
        // earlier launch, intro_shown is false here.
        trackEvent(
            "First_onboarding_finished",
            mapOf(
                "intro_shown" to introShown,
                "paywall_shown" to paywallShown,
                "consent_shown" to consentShown,
                "splash_time_millis" to splashTimeMillis,
                "toto_success" to totoSuccess
            )
        )
    }
}
