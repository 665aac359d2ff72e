/*
 * Runs rewarded ads on top of the shared fullscreen manager. Loading and showing are handed to a
 * provider chosen from configuration, and that provider is rebuilt when the configuration changes.
 * Before either step, the manager checks that rewarded ads are allowed and that the ad unit id is
 * not blank. For showing, the caller's callback is wrapped so that each event goes through the
 * manager's own handlers before it reaches the caller. Start and end of loading are also timed and
 * sent to AdsLoadingPerformance.
 */
package com.telriro.ads.fullscreen.rewarded

import android.app.Activity
import android.app.Application
import com.telriro.ads.AdType
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PhAdError
import com.telriro.ads.fullscreen.FullscreenAdManager
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.performance.AdsLoadingPerformance
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class RewardedManager(
    phScope: CoroutineScope,
    application: Application,
    configuration: Configuration,
    preferences: Preferences,
    analytics: Analytics,
) : FullscreenAdManager(phScope, application, configuration, preferences, analytics), RewardedApi {

    override val adType = AdType.REWARDED

    private val logPrefix = "[RewardedManager]"

    override val tag: String = logPrefix

    private val rewardedProviderFactory = RewardedProviderFactory(phScope, analytics)
    /**
     * This is a var because onConfigurationUpdated swaps in a new provider, and later load and
     * show calls go to that new one.
     */
    private var rewardedProvider = rewardedProviderFactory.createProvider(configuration)

    private fun getAdUnitId() = adUnitIdProvider.rewardedADUnit

    /**
     * Only logs the reward and records it in analytics; the caller is told separately by the
     * wrapping callback.
     */
    private fun onRewardGranted(rewardItem: RewardItem) {
        Timber.i("$logPrefix onRewardGranted: $rewardItem")
        analytics.onAdRewarded(AdType.REWARDED)
    }

    /**
     * Each event runs the manager-side handler first and then forwards it to the caller, so
     * manager bookkeeping and analytics happen before app code reacts. The activity is captured
     * only so that errors can be passed to onAdError.
     */
    private fun wrapCallback(activity: Activity, requestCallback: RewardedAdRequestCallback): RewardedAdRequestCallback {
        return object : RewardedAdRequestCallback() {
            override fun onStartShow() {
                onAdShowStarted()
                requestCallback.onStartShow()
            }

            override fun onImpression() {
                this@RewardedManager.onAdImpression()
                requestCallback.onImpression()
            }

            override fun onClosed() {
                this@RewardedManager.onAdClosed()
                requestCallback.onClosed()
            }

            override fun onClick() {
                this@RewardedManager.onAdClicked()
                requestCallback.onClick()
            }

            override fun onRewardGranted(rewardItem: RewardItem) {
                this@RewardedManager.onRewardGranted(rewardItem)
                requestCallback.onRewardGranted(rewardItem)
            }

            override fun onError(error: PhAdError) {
                this@RewardedManager.onAdError(activity, error)
                requestCallback.onError(error)
            }
        }
    }

    /**
     * When rewarded ads are disallowed, the caller gets ForbiddenByConfiguration and the base
     * request logic is skipped. Returning false tells showRewardedAd to stop.
     */
    protected override fun startRequest(requestCallback: FullscreenAdRequestCallback): Boolean {
        if (!configuration.isAdAllowed(AdType.REWARDED)) {
            Timber.w("$logPrefix Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            requestCallback.onError(PhAdError.ForbiddenByConfiguration)
            return false
        }
        return super.startRequest(requestCallback)
    }

    /**
     * Unlike showing, a refused load reports to no callback: it just logs or reports the error and
     * returns. The manager itself is passed as the loading callback.
     */
    override suspend fun loadFullScreenAd(activity: Activity) {
        if (!configuration.isAdAllowed(AdType.REWARDED)) {
            Timber.w("$logPrefix Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            return
        }

        val adUnitId = getAdUnitId()
        if (adUnitId.isBlank()) {
            PhAdError.EmptyAdUnitId.report(logPrefix, adType)
            return
        }
        rewardedProvider.loadFullscreenAd(
            activity = activity,
            adUnitId = adUnitId,
            loadingCallback = this,
        )
    }

    override fun onLoadingResult(isSuccess: Boolean) {
        super.onLoadingResult(isSuccess)
        // Elapsed time since startLoadingTime from the base class; for example, a start of 1000
        // and an end of 3500 ms logs time=2500.
        val time = System.currentTimeMillis() - startLoadingTime
        Timber.d("$logPrefix onLoadingFinished:time=$time")
        AdsLoadingPerformance.getInstance().onEndLoadingRewardedAd(time)
    }

    override fun onConfigurationUpdated() {
        // The provider is replaced before super runs, so any base-class reaction to the update
        // already sees the new provider.
        rewardedProvider = rewardedProviderFactory.createProvider(configuration)
        super.onConfigurationUpdated()
    }

    override fun onLoadingStarted() {
        super.onLoadingStarted()
        AdsLoadingPerformance.getInstance().onStartLoadingRewardedAd()
    }

    override fun preCacheAd(delay: Long) {
        Timber.d("$logPrefix preCacheAd called")
        // When the precache flag is false, this returns before the base precache logic runs, so
        // nothing is scheduled.
        if (!configuration.get(BuildConfig.PH_REWARDED_AD_PRECACHE_ENABLED)) {
            Timber.d("$logPrefix rewardedAd precaching is disabled. Return.")
            return
        }
        super.preCacheAd(delay)
    }

    override fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback) {
        Timber.d("$logPrefix showRewardedAd")
        // A refused request has already reported its error to the callback inside startRequest.
        if (!startRequest(requestCallback)) return

        val adUnitId = getAdUnitId()
        // The error goes to the original callback because the wrapper has not been created yet.
        if (adUnitId.isBlank()) {
            val adError = PhAdError.EmptyAdUnitId
            adError.report(logPrefix, adType)
            requestCallback.onError(adError)
            return
        }
        val wrappedRequestCallback = wrapCallback(activity, requestCallback)

        // The manager is passed alongside the wrapped callback, so provider events are routed
        // through wrapCallback.
        rewardedProvider.showFullscreenAd(activity, adUnitId, this, wrappedRequestCallback)
    }
}
