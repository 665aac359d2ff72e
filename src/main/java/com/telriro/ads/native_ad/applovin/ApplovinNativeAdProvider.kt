/*
 * Builds Applovin native ad views and loads ads into them. A view comes either from a fixed small
 * or medium layout or from a binder the caller supplies. Both load entry points share one internal
 * routine. It creates a fresh MaxNativeAdLoader for each request, reports revenue to analytics and
 * forwards click, failure and success events to optional callbacks. In the suspend path it also
 * resumes the coroutine with the wrapped ad or with an exception. A view should be created here
 * before loading, because the loader is only handed the source view when it is a MaxNativeAdView.
 */
package com.telriro.ads.native_ad.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.telriro.ads.AdType
import com.telriro.ads.PaidImpressionData
import com.telriro.ads.PhAdError
import com.telriro.ads.native_ad.NativeAdCallbacks
import com.telriro.ads.native_ad.NativeAdProvider
import com.telriro.ads.native_ad.NativeAdViewType
import com.telriro.ads.native_ad.PhNativeAd
import com.telriro.ads.native_ad.PhNativeAdView
import com.telriro.ads.native_ad.PhNativeAdViewBinder
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.R
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ApplovinNativeAdProvider(
    phScope: CoroutineScope,
    private val applicationContext: Context,
    private val analytics: Analytics,
) : NativeAdProvider(phScope) {

    override fun createNativeAdView(viewType: NativeAdViewType): PhNativeAdView {
        // Each view type picks its own layout; a new NativeAdViewType value would need a branch
        // here before this when compiles.
        val layoutId = when (viewType) {
            NativeAdViewType.SMALL -> R.layout.ph_applovin_native_small_ad_view
            NativeAdViewType.MEDIUM -> R.layout.ph_applovin_native_medium_ad_view
        }

        val adViewBinder = MaxNativeAdViewBinder.Builder(layoutId)
            .setTitleTextViewId(R.id.native_ad_title)
            .setBodyTextViewId(R.id.native_ad_body)
            .setAdvertiserTextViewId(R.id.native_ad_sponsored_label)
            .setIconImageViewId(R.id.native_ad_icon)
            .setCallToActionButtonId(R.id.native_ad_call_to_action)
            .apply {
                // Only the medium layout binds media content and AdChoices containers, so small
                // ads show just the title, body, advertiser, icon and button.
                if (viewType == NativeAdViewType.MEDIUM) {
                    setMediaContentViewGroupId(R.id.media_view_container)
                    setOptionsContentViewGroupId(R.id.ad_choices_container)
                }
            }
            .build()

        val adView = MaxNativeAdView(adViewBinder, applicationContext)
        // This Ph binder is built from the context alone, so the Applovin binder above, not this
        // one, decides which ids receive ad content.
        val nativeAdViewBinder = PhNativeAdViewBinder.Builder(applicationContext).build()

        return PhNativeAdView(adView, nativeAdViewBinder)
    }

    /**
     * Lets callers supply their own layout, and the returned view keeps their binder unchanged.
     */
    override fun createNativeAdView(binder: PhNativeAdViewBinder): PhNativeAdView {

        // Only ids greater than zero are bound to the Applovin view
        val adViewBinder = MaxNativeAdViewBinder.Builder(binder.layoutResourceId).apply {
            // For example, a binder with mediaViewId = 0 skips setMediaContentViewGroupId, so that
            // layout gets no media container bound.
            if (binder.titleTextViewId > 0) {
                setTitleTextViewId(binder.titleTextViewId)
            }
            if (binder.bodyTextViewId > 0) {
                setBodyTextViewId(binder.bodyTextViewId)
            }
            if (binder.advertiserId > 0) {
                setAdvertiserTextViewId(binder.advertiserId)
            }
            if (binder.iconImageViewId > 0) {
                setIconImageViewId(binder.iconImageViewId)
            }
            if (binder.callToActionButtonId > 0) {
                setCallToActionButtonId(binder.callToActionButtonId)
            }
            if (binder.mediaViewId > 0) {
                setMediaContentViewGroupId(binder.mediaViewId)
            }
            if (binder.optionsContainerId > 0) {
                setOptionsContentViewGroupId(binder.optionsContainerId)
            }
        }.build()

        val adView = MaxNativeAdView(adViewBinder, applicationContext)

        return PhNativeAdView(adView, binder)
    }

    /**
     * The callback-only path passes no continuation, so every outcome reaches the caller only
     * through nativeAdsCallbacks.
     */
    override fun loadNativeAd(
        adUnitId: String,
        adView: PhNativeAdView,
        nativeAdsCallbacks: NativeAdCallbacks
    ) {
        loadNativeAdInternal(adUnitId, adView, null, nativeAdsCallbacks)
    }

    /**
     * The suspend path may run without callbacks and then relies on the continuation alone: it
     * resumes with the ad or throws a RuntimeException holding the error message.
     */
    override suspend fun loadNativeAdSuspend(
        adUnitId: String,
        adView: PhNativeAdView,
        nativeAdsCallbacks: NativeAdCallbacks?
    ): PhNativeAd = suspendCancellableCoroutine { continuation ->
        loadNativeAdInternal(adUnitId, adView, continuation, nativeAdsCallbacks)
    }

    private fun loadNativeAdInternal(
        adUnitId: String,
        adView: PhNativeAdView,
        continuation: CancellableContinuation<PhNativeAd>? = null,
        nativeAdsCallbacks: NativeAdCallbacks? = null
    ) {
        // A new loader per call keeps the listeners below tied to this one request and ad unit.
        val loader = MaxNativeAdLoader(adUnitId)

        // Each paid impression is tagged with this ad unit id and the NATIVE ad type before it
        // goes to analytics.
        loader.setRevenueListener { ad ->
            analytics.onPaidImpression(PaidImpressionData.fromApplovin(adUnitId, AdType.NATIVE, ad))
        }

        loader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdClicked(ad: MaxAd) {
                Timber.d("[NativeAdManager] Applovin onNativeAdClicked")
                nativeAdsCallbacks?.onAdClicked()
            }

            // Callbacks hear of the failure before the continuation resumes, so callback code has
            // run by the time a suspended caller sees the exception.
            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                Timber.e("[NativeAdManager] Applovin native ad loading failed. Error - ${error.message}")
                nativeAdsCallbacks?.onLoadingFailed(adView, PhAdError.LoadAdError(error.message))
                continuation?.resumeWithException(RuntimeException(error.message))
            }

            override fun onNativeAdLoaded(phNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                Timber.d("[NativeAdManager] Applovin onNativeAdLoaded")
                // A load that reports no view is handled the same way as a load error: the
                // callbacks get onLoadingFailed and the continuation gets an exception.
                if (phNativeAdView == null) {
                    Timber.e("[NativeAdManager] Applovin native ad view is null")
                    nativeAdsCallbacks?.onLoadingFailed(
                        adView,
                        PhAdError.LoadAdError("MaxNativeAdView is null.")
                    )
                    continuation?.resumeWithException(RuntimeException("MaxNativeAdView is null."))
                } else {
                    // The wrapper holds the caller's PhNativeAdView rather than the
                    // MaxNativeAdView passed to this listener.
                    val nativeAd = ApplovinNativeAd(adView, ad)

                    nativeAdsCallbacks?.onLoadingCompleted(nativeAd)
                    continuation?.resume(nativeAd)
                }
            }
        })

        Timber.d("[NativeAdManager] Applovin start ad loading. AdUnitId=$adUnitId")
        // onLoadingStarted fires before loadAd, so it always comes ahead of any result callback.
        nativeAdsCallbacks?.onLoadingStarted(adView)
        // If sourceView is not a MaxNativeAdView, the safe cast gives null and loadAd receives no
        // view.
        loader.loadAd(adView.sourceView as? MaxNativeAdView)
    }

}
