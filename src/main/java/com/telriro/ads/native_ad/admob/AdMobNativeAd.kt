/*
 * Pairs a loaded AdMob NativeAd with the view it fills, handing that view back to callers and
 * forwarding destroy to the ad.
 */
package com.telriro.ads.native_ad.admob

import com.google.android.gms.ads.nativead.NativeAd
import com.telriro.ads.native_ad.PhNativeAd
import com.telriro.ads.native_ad.PhNativeAdView

internal class AdMobNativeAd(
    private val nativeAdView: PhNativeAdView,
    private val nativeAd: NativeAd
) : PhNativeAd {

    override fun nativeAdView(): PhNativeAdView {
        return nativeAdView
    }

    override fun destroy() {
        nativeAd.destroy()
    }
}
