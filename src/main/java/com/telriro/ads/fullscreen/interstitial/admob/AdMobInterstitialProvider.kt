/*
 * Loads and shows AdMob interstitials for the fullscreen base class. startAdLoad launches a
 * main-thread job that waits for InterstitialAd.load to call back, passes the ad or null to the
 * base class's onAdLoaded, then informs the loading callback. The returned Job lets the caller
 * cancel the wait. showFullscreenAdInternal routes AdMob's fullscreen events for the stored ad to
 * the request callback.
 */
package com.telriro.ads.fullscreen.interstitial.admob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.telriro.ads.AdType
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PaidImpressionData
import com.telriro.ads.PhAdError
import com.telriro.ads.fullscreen.FullscreenAdLoadingCallback
import com.telriro.ads.fullscreen.interstitial.InterstitialProvider
import com.telriro.premiumhelper.Analytics
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Three known codes map to fixed objects, so ERROR_CODE_NO_FILL yields NoFill. Any other code
 * becomes ShowAdError with the SDK message, also on the load path, where it ends up as a cause.
 */
val AdError.mapToPhAdError: PhAdError
    get() = when (code) {
        AdRequest.ERROR_CODE_INVALID_REQUEST -> PhAdError.InvalidRequest
        AdRequest.ERROR_CODE_NETWORK_ERROR -> PhAdError.NetworkError
        AdRequest.ERROR_CODE_NO_FILL -> PhAdError.NoFill
        else -> PhAdError.ShowAdError(message)
    }

/**
 * Loads and shows AdMob interstitials and reports paid impressions to analytics.
 */
internal class AdMobInterstitialProvider(phScope: CoroutineScope, private val analytics: Analytics) :
    InterstitialProvider<InterstitialAd>(phScope) {

    /**
     * launch returns the Job at once. The work runs on Dispatchers.Main within phScope until a
     * callback resumes it or the Job is cancelled.
     */
    override suspend fun startAdLoad(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ): Job = phScope.launch(Dispatchers.Main) {
        // Both start notifications run before the request is made, so every load or failure
        // callback follows them.
        markLoadingStarted()
        loadingCallback.onLoadingStarted()
        Timber.d("$logTag AdMob start ad loading. AdUnitId=$adUnitId")

        suspendCancellableCoroutine { continuation ->
            InterstitialAd.load(activity, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // A callback after cancellation finds the continuation inactive. The ad is
                    // dropped, the stored ad is set to null and the load is reported as failed;
                    // the continuation is not resumed.
                    if (!continuation.isActive) {
                        Timber.w("$logTag onAdLoaded. Job not active. Return")
                        loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError("Loading scope isn't active"))
                        this@AdMobInterstitialProvider.onAdLoaded(null)
                        return
                    }
                    Timber.d("$logTag AdMob interstitial loaded. AdUnitId=${ad.adUnitId}")
                    // Paid events report the requested adUnitId and the mediation adapter class
                    // that served the ad.
                    ad.setOnPaidEventListener { value ->
                        analytics.onPaidImpression(
                            PaidImpressionData.fromAdMob(
                                adUnitId,
                                AdType.INTERSTITIAL,
                                value,
                                ad.responseInfo.mediationAdapterClassName
                            )
                        )
                    }
                    // The ad is stored before onLoadingCompleted, so anything the callback
                    // triggers runs after the provider already holds it. Resuming last ends the
                    // job.
                    this@AdMobInterstitialProvider.onAdLoaded(ad)
                    loadingCallback.onLoadingCompleted()
                    continuation.resume(Unit)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (!continuation.isActive) {
                        Timber.d("$logTag onAdFailedToLoad. Job not active. Return")
                        loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError("Loading scope isn't active"))
                        this@AdMobInterstitialProvider.onAdLoaded(null)
                        return
                    }
                    Timber.e("$logTag AdMob interstitial loading failed. Error - ${error.message}")
                    // Failure mirrors that order: the stored ad is cleared, then the error is
                    // reported with the mapped reason as cause.
                    this@AdMobInterstitialProvider.onAdLoaded(null)
                    loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError(error.message, error.mapToPhAdError))
                    continuation.resume(Unit)
                }
            })
        }
    }

    override fun showFullscreenAdInternal(
        activity: Activity,
        interstitial: InterstitialAd,
        requestCallback: FullscreenAdRequestCallback
    ) {
        // Set before show so no fullscreen event is missed; this replaces any callback left from
        // an earlier show of the same ad.
        interstitial.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Timber.d("$logTag AdMob onAdClicked")
                requestCallback.onClick()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("$logTag AdMob onAdDismissedFullScreenContent")
                requestCallback.onClosed()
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
        interstitial.show(activity)
    }
}
