/*
 * Loads and shows AppLovin MAX interstitials for the fullscreen base class. startAdLoad launches a
 * main-thread job, builds a MaxInterstitialAd and suspends until its listener reports. It then
 * stores the ad or null through onAdLoaded and informs the loading callback; cancelling the
 * returned Job ends the wait. showFullscreenAdInternal gives the same object a new listener that
 * maps display events to the request callback. mapToPhAdError converts MAX codes on both paths.
 */
package com.telriro.ads.fullscreen.interstitial.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.ads.MaxInterstitialAd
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
 * Known codes map to fixed reasons, for example NETWORK_TIMEOUT to NetworkTimeout and
 * FULLSCREEN_AD_NOT_READY to FullscreenAdNotReady; any other code becomes ShowAdError with MAX's
 * message.
 */
val MaxError.mapToPhAdError: PhAdError
    get() = when (code) {
        MaxErrorCode.INVALID_AD_UNIT_ID -> PhAdError.InvalidRequest
        MaxErrorCode.NO_FILL -> PhAdError.NoFill
        MaxErrorCode.NETWORK_ERROR -> PhAdError.NetworkError
        MaxErrorCode.NETWORK_TIMEOUT -> PhAdError.NetworkTimeout
        MaxErrorCode.NO_NETWORK -> PhAdError.NoNetwork
        MaxErrorCode.FULLSCREEN_AD_ALREADY_SHOWING -> PhAdError.FullscreenAdAlreadyInProgress
        MaxErrorCode.FULLSCREEN_AD_NOT_READY -> PhAdError.FullscreenAdNotReady
        else -> PhAdError.ShowAdError(message)
    }

/**
 * Loads and shows AppLovin MAX interstitials and reports paid impressions to analytics.
 */
internal class ApplovinInterstitialProvider(
    phScope: CoroutineScope,
    private val analytics: Analytics
) : InterstitialProvider<MaxInterstitialAd>(phScope) {

    override suspend fun startAdLoad(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ): Job = phScope.launch(Dispatchers.Main) {
        // Both start notifications come before the MAX object exists, so every listener callback
        // follows them.
        markLoadingStarted()
        loadingCallback.onLoadingStarted()
        Timber.d("$logTag Applovin start ad loading. AdUnitId=$adUnitId")

        // A new MaxInterstitialAd is built for each load; on success this same object is stored
        // and later passed to showFullscreenAdInternal.
        suspendCancellableCoroutine { continuation ->
            val interstitial = MaxInterstitialAd(adUnitId)
            interstitial.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    // After cancellation the continuation is inactive, so a late success is
                    // discarded: the stored ad is set to null and a failure is reported instead of
                    // resuming.
                    if (!continuation.isActive) {
                        Timber.w("$logTag onAdLoaded. Job not active. Return")
                        loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError("Loading scope isn't active"))
                        this@ApplovinInterstitialProvider.onAdLoaded(null)
                        return
                    }
                    Timber.d("$logTag Applovin interstitial loaded. AdUnitId=${ad.adUnitId}")
                    // Revenue is reported with the loaded MaxAd's unit id and the revenue event's
                    // ad.
                    interstitial.setRevenueListener { revenueAd ->
                        analytics.onPaidImpression(PaidImpressionData.fromApplovin(ad.adUnitId, AdType.INTERSTITIAL, revenueAd))
                    }
                    // The ad is stored before onLoadingCompleted, so the callback runs after the
                    // provider already holds it; the resume comes last.
                    this@ApplovinInterstitialProvider.onAdLoaded(interstitial)
                    loadingCallback.onLoadingCompleted()
                    continuation.resume(Unit)
                }

                // A late failure after cancellation is reported the same way as a late success.
                override fun onAdLoadFailed(adUnit: String, error: MaxError) {
                    if (!continuation.isActive) {
                        Timber.d("$logTag onAdFailedToLoad. Job not active. Return")
                        loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError("Loading scope isn't active"))
                        this@ApplovinInterstitialProvider.onAdLoaded(null)
                        return
                    }
                    Timber.e("$logTag Applovin interstitial loading failed. Error - ${error.message}")
                    // The stored ad is cleared first, then the wrapped error carries the mapped
                    // MAX reason as cause.
                    this@ApplovinInterstitialProvider.onAdLoaded(null)
                    loadingCallback.onLoadingFailed(activity, PhAdError.LoadAdError(error.message, error.mapToPhAdError))
                    continuation.resume(Unit)
                }

                // Display events are handled by the listener showFullscreenAdInternal sets.
                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {}

                override fun onAdClicked(ad: MaxAd) {}

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            })
            interstitial.loadAd()
        }
    }

    override fun showFullscreenAdInternal(
        activity: Activity,
        interstitial: MaxInterstitialAd,
        requestCallback: FullscreenAdRequestCallback
    ) {
        // setListener replaces the loading listener on this object, so any later load event falls
        // into the empty handlers below.
        interstitial.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {}

            override fun onAdLoadFailed(adUnit: String, error: MaxError) {}

            // No separate impression event arrives through this listener, so display triggers
            // onStartShow and then onImpression together.
            override fun onAdDisplayed(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdDisplayed")
                requestCallback.onStartShow()
                requestCallback.onImpression()
            }

            override fun onAdHidden(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdHidden")
                requestCallback.onClosed()
            }

            override fun onAdClicked(ad: MaxAd) {
                Timber.d("$logTag Applovin onAdClicked")
                requestCallback.onClick()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Timber.d("$logTag Applovin onAdDisplayFailed. Error code=${error.code}")
                // Show failures can map to FullscreenAdAlreadyInProgress or FullscreenAdNotReady,
                // codes the load path does not see.
                requestCallback.onError(error.mapToPhAdError)
            }
        })
        interstitial.showAd(activity)
    }
}
