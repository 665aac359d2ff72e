/*
 * Loads and shows AdMob rewarded ads for the generic rewarded provider it extends. Loading runs as
 * a coroutine in the shared scope that suspends until the AdMob load callback resumes it. The
 * callback hands the loaded ad, or null, back to the provider base and reports the outcome to the
 * caller's loading callback. Showing attaches a full-screen content callback that forwards click,
 * impression, start, error and dismissal events to the request callback. Earned rewards are stored
 * with the base before dismissal dispatch happens.
 */
package com.telriro.ads.fullscreen.rewarded.admob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.telriro.ads.AdType
import com.telriro.ads.PaidImpressionData
import com.telriro.ads.PhAdError
import com.telriro.ads.fullscreen.FullscreenAdLoadingCallback
import com.telriro.ads.fullscreen.interstitial.admob.mapToPhAdError
import com.telriro.ads.fullscreen.rewarded.RewardItem
import com.telriro.ads.fullscreen.rewarded.RewardedAdRequestCallback
import com.telriro.ads.fullscreen.rewarded.RewardedProvider
import com.telriro.premiumhelper.Analytics
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume

class AdMobRewardedProvider(phScope: CoroutineScope, private val analytics: Analytics) :
    RewardedProvider<RewardedAd>(phScope) {

    /**
     * The continuation is resumed at most once, and only while it is still active, so a late
     * callback after cancellation never resumes a dead coroutine.
     */
    private fun buildLoadingCallback(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback,
        continuation: CancellableContinuation<Unit>
    ) = object : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            // An inactive continuation means the launched load job was cancelled, so even a
            // successful ad is dropped: the caller gets a failure and the base receives null.
            if (!continuation.isActive) {
                Timber.w("$logTag onAdLoaded. Job not active. Return")
                loadingCallback.onLoadingFailed(
                    activity,
                    PhAdError.LoadAdError("Loading scope isn't active")
                )
                this@AdMobRewardedProvider.onAdLoaded(null)
                return
            }
            Timber.d("$logTag AdMob rewardedAd loaded. AdUnitId=${ad.adUnitId}")

            // The paid listener is attached before the ad reaches the base, so every paid event
            // from this ad is forwarded to analytics along with its mediation adapter name.
            ad.setOnPaidEventListener { value ->
                val paidData = PaidImpressionData.fromAdMob(
                    adUnitId,
                    AdType.REWARDED,
                    value,
                    ad.responseInfo.mediationAdapterClassName
                )
                analytics.onPaidImpression(paidData)
            }
            // The base receives the ad before completion is signalled, so listeners reacting to
            // completion can already find the ad; resuming last lets the job finish.
            this@AdMobRewardedProvider.onAdLoaded(ad)
            loadingCallback.onLoadingCompleted()
            continuation.resume(Unit)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            if (!continuation.isActive) {
                Timber.d("$logTag onAdFailedToLoad. Job not active. Return")
                loadingCallback.onLoadingFailed(
                    activity,
                    PhAdError.LoadAdError("Loading scope isn't active")
                )
                this@AdMobRewardedProvider.onAdLoaded(null)
                return
            }

            Timber.e("$logTag AdMob rewardedAd loading failed. Error - ${error.message}")
            // The base is cleared with null before the failure is reported, and the continuation
            // is still resumed so the job ends instead of hanging.
            this@AdMobRewardedProvider.onAdLoaded(null)
            loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError(error.message))
            continuation.resume(Unit)
        }
    }

    override suspend fun startAdLoad(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ): Job {
        // The returned Job stays active until a load callback resumes the suspension, so
        // cancelling it abandons the load and triggers the inactive-continuation branches.
        return phScope.launch(Dispatchers.Main) {
            // Loading is marked as started in the base before the caller is told.
            markLoadingStarted()
            loadingCallback.onLoadingStarted()
            Timber.d("$logTag AdMob start ad loading. AdUnitId=$adUnitId")

            // Suspends until the load callback reports success or failure
            suspendCancellableCoroutine { continuation ->
                RewardedAd.load(
                    activity,
                    adUnitId,
                    AdRequest.Builder().build(),
                    buildLoadingCallback(activity, adUnitId, loadingCallback, continuation)
                )
            }
        }
    }

    override fun showFullscreenAdInternal(
        activity: Activity,
        rewardedAd: RewardedAd,
        requestCallback: RewardedAdRequestCallback
    ) {
        // The callback is assigned before show() so that the first events of this showing are
        // already routed to the request callback.
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Timber.d("$logTag AdMob onAdClicked")
                requestCallback.onClick()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("$logTag AdMob onAdDismissedFullScreenContent")
                // Dismissal is handed to the base, which receives the request callback to finish
                // the close and reward reporting.
                dispatchClosedReward(requestCallback)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Timber.d("$logTag AdMob onAdFailedToShowFullScreenContent. Error code=${error.code}")
                requestCallback.onError(error.mapToPhAdError)
            }

            override fun onAdImpression() {
                Timber.d("$logTag AdMob onAdImpression")
                requestCallback.onImpression()
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("$logTag AdMob onAdShowedFullScreenContent")
                requestCallback.onStartShow()
            }
        }
        // The reward lambda copies the earned type and amount into a RewardItem for the base to
        // keep until dismissal.
        rewardedAd.show(activity) {
            Timber.d("$logTag AdMob onUserEarnedReward")
            setGrantedReward(RewardItem(it.type, it.amount))
        }
    }
}
