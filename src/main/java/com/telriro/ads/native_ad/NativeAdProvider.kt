/*
 * Each implementation wraps one SDK. Views come from a built-in layout type or a custom binder.
 * Ads load either through callbacks, or by suspending until a PhNativeAd is ready, with callbacks
 * then optional.
 */
package com.telriro.ads.native_ad

import kotlinx.coroutines.CoroutineScope

/**
 * Builds native ad views for one ads SDK and loads ads into them.
 */
abstract class NativeAdProvider(protected val phScope: CoroutineScope) {

    abstract fun createNativeAdView(viewType: NativeAdViewType): PhNativeAdView

    abstract fun createNativeAdView(binder: PhNativeAdViewBinder): PhNativeAdView

    abstract fun loadNativeAd(adUnitId: String, adView: PhNativeAdView, nativeAdsCallbacks: NativeAdCallbacks)

    abstract suspend fun loadNativeAdSuspend(
        adUnitId: String,
        adView: PhNativeAdView,
        nativeAdsCallbacks: NativeAdCallbacks?
    ): PhNativeAd
}
