/*
 * Pairs a loaded Applovin MaxAd with the PhNativeAdView it was loaded into and exposes that view
 * through the PhNativeAd interface.
 */
package com.telriro.ads.native_ad.applovin

import com.applovin.mediation.MaxAd
import com.telriro.ads.native_ad.PhNativeAd
import com.telriro.ads.native_ad.PhNativeAdView

class ApplovinNativeAd(
    private val nativeAdView: PhNativeAdView,
    private val nativeAd: MaxAd
) : PhNativeAd {

    override fun nativeAdView(): PhNativeAdView {
        return nativeAdView
    }

    override fun destroy() {
    }
}
