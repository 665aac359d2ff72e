/*
 * Loads and shows AppLovin MAX rewarded ads for the shared rewarded provider base. Loading runs in
 * a coroutine launched in phScope on the main dispatcher, which suspends until the MAX load
 * listener reports success or failure. On success, the ad goes to the base through onAdLoaded, and
 * a revenue listener forwards paid impressions to analytics. On failure, or when the loading job
 * is no longer active, null goes to the base and the loading callback gets a failure. Showing
 * swaps in a second listener that passes display, click, hide, error and reward events to the
 * request callback.
 */
package com.telriro.ads.fullscreen.rewarded.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.telriro.ads.AdType
import com.telriro.ads.PaidImpressionData
import com.telriro.ads.PhAdError
import com.telriro.ads.fullscreen.FullscreenAdLoadingCallback
import com.telriro.ads.fullscreen.interstitial.applovin.mapToPhAdError
import com.telriro.ads.fullscreen.rewarded.RewardItem
import com.telriro.ads.fullscreen.rewarded.RewardedAdRequestCallback
import com.telriro.ads.fullscreen.rewarded.RewardedProvider
import com.telriro.premiumhelper.Analytics
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Binds the generic rewarded provider to MaxRewardedAd and keeps the analytics sink that receives
 * revenue events from loaded ads.
 */
internal class ApplovinRewardedProvider(
    phScope: CoroutineScope,
    private val analytics: Analytics
) : RewardedProvider<MaxRewardedAd>(phScope) {

    override suspend fun startAdLoad(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ): Job = phScope.launch(Dispatchers.Main) {
        markLoadingStarted()

        loadingCallback.onLoadingStarted()
        Timber.d("$logTag Applovin start ad loading. AdUnitId=$adUnitId")
        // The launched job stays suspended here until onAdLoaded or onAdLoadFailed in the loading
        // listener resumes it. No cancellation handler is registered, so a cancelled job is only
        // noticed when a listener method finds the continuation inactive.
        suspendCancellableCoroutine { continuation ->
            val rewardedAd = MaxRewardedAd.getInstance(adUnitId)
            rewardedAd.setListener(
                buildLoadingCallback(
                    activity,
                    rewardedAd,
                    loadingCallback,
                    continuation
                )
            )
            rewardedAd.loadAd()
        }
    }

    /**
     * Only the two load results matter while loading. The display-related methods stay empty
     * because showFullscreenAdInternal installs its own listener before the ad is shown.
     */
    private fun buildLoadingCallback(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        loadingCallback: FullscreenAdLoadingCallback,
        continuation: CancellableContinuation<Unit>
    ) = object : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            // The loading job was cancelled before the ad arrived. The ad is discarded: the caller
            // gets a load failure, the base gets null, and the continuation is left unresumed.
            if (!continuation.isActive) {
                Timber.w("$logTag onAdLoaded. Job not active. Return")
                loadingCallback.onLoadingFailed(
                    activity,
                    PhAdError.LoadAdError("Loading scope isn't active")
                )
                this@ApplovinRewardedProvider.onAdLoaded(null)
                return
            }

            Timber.d("$logTag Applovin rewardedAd loaded. AdUnitId=${ad.adUnitId}")

            // The revenue listener is attached at load time, so impressions paid while the ad is
            // shown later still reach analytics. They are tagged REWARDED with the unit id of the
            // loaded ad.
            rewardedAd.setRevenueListener { revenueAd ->
                val paidImpression = PaidImpressionData.fromApplovin(ad.adUnitId,
                    AdType.REWARDED, revenueAd)
                analytics.onPaidImpression(paidImpression)
            }
            // The ad is stored in the base before onLoadingCompleted fires. Resuming last lets the
            // launched job finish.
            this@ApplovinRewardedProvider.onAdLoaded(rewardedAd)
            loadingCallback.onLoadingCompleted()
            continuation.resume(Unit)
        }

        override fun onAdLoadFailed(adUnit: String, error: MaxError) {
            if (!continuation.isActive) {
                Timber.d("$logTag onAdFailedToLoad. Job not active. Return")
                loadingCallback.onLoadingFailed(
                    activity,
                    PhAdError.LoadAdError("Loading scope isn't active")
                )
                this@ApplovinRewardedProvider.onAdLoaded(null)
                return
            }
            Timber.e("$logTag Applovin rewarded loading failed. Error - ${error.message}")
            // This mirrors the success order: null is stored, the caller gets the MAX error
            // message as a load error, and then the job is resumed.
            this@ApplovinRewardedProvider.onAdLoaded(null)
            loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError(error.message))
            continuation.resume(Unit)
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        override fun onAdClicked(ad: MaxAd) {
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

        }
    }

    override fun showFullscreenAdInternal(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        requestCallback: RewardedAdRequestCallback
    ) {
        // This replaces the loading listener. It has to happen before showAd so that display
        // events reach requestCallback.
        rewardedAd.setListener(buildShowCallback(requestCallback))
        rewardedAd.showAd(activity)
    }

    private fun buildShowCallback(requestCallback: RewardedAdRequestCallback) = object : MaxRewardedAdListener {

            override fun onAdLoaded(ad: MaxAd) {

            }

            override fun onAdLoadFailed(adUnit: String, error: MaxError) {}

            // A single display event is reported both as the start of showing and as an
            // impression.
            override fun onAdDisplayed(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdDisplayed")
                requestCallback.onStartShow()
                requestCallback.onImpression()
            }

            override fun onAdClicked(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdClicked")
                requestCallback.onClick()
            }

            override fun onAdHidden(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdHidden")
                dispatchClosedReward(requestCallback)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Timber.d("$logTag Applovin onAdDisplayFailed. Error code=${error.code}")
                // The MaxError is converted with the mapper from the interstitial AppLovin
                // package.
                requestCallback.onError(error.mapToPhAdError)
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                Timber.d("$logTag Applovin onUserRewarded: $reward")
                // The reward is only recorded here, with MAX's label and amount. Reporting to the
                // caller happens when the ad is hidden, through dispatchClosedReward.
                setGrantedReward(RewardItem(reward.label, reward.amount))
            }
        }
}
