/*
 * Implements NativeAdCallbacks for the callback-style loads of NativeAdsApi and NativeAdProvider;
 * being open, it is extended instead of written from scratch.
 */
package com.telriro.ads.native_ad

import com.telriro.ads.PhAdError

/**
 * All callbacks default to no-ops, so subclasses override only the events they need.
 */
open class NativeAdCallbackAdapter : NativeAdCallbacks {
    override fun onAdClicked() {}

    override fun onAdImpression() {}

    override fun onLoadingCompleted(nativeAd: PhNativeAd) {}

    override fun onLoadingFailed(adView: PhNativeAdView, error: PhAdError) {}

    override fun onLoadingStarted(adView: PhNativeAdView) {}
}
