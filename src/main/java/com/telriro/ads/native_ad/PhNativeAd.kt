/*
 * Result of every suspend and Rx native load in NativeAdsApi.
 */
package com.telriro.ads.native_ad

/**
 * A loaded native ad together with the view it was loaded into.
 */
interface PhNativeAd {
    fun nativeAdView(): PhNativeAdView

    fun destroy()
}
