/*
 * Loading events carry the view being filled or the finished ad; click and impression events carry
 * nothing.
 */
package com.telriro.ads.native_ad

import com.telriro.ads.PhAdError

interface NativeAdCallbacks {
    fun onAdClicked()

    fun onAdImpression()

    fun onLoadingCompleted(nativeAd: PhNativeAd)

    fun onLoadingFailed(adView: PhNativeAdView, error: PhAdError)

    fun onLoadingStarted(adView: PhNativeAdView)
}
