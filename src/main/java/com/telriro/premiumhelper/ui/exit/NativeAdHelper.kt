/*
 * Puts a loaded native ad's headline, body, call to action, icon and media into views with fixed
 * IDs. Each view is registered on the NativeAdView so the ads SDK tracks it. A null adView does
 * nothing.
 */
package com.telriro.premiumhelper.ui.exit

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.telriro.premiumhelper.R

/**
 * Fills the exit confirmation's native ad layout and swaps its progress view for the ad.
 */
internal class NativeAdHelper {

    fun populateView(nativeAd: NativeAd, adView: NativeAdView?) {
        adView ?: return
        // Each lookup is optional, so a layout without one of these views leaves that asset unset
        // instead of failing.
        adView.headlineView = adView.findViewById<TextView>(R.id.primary)?.apply { text = nativeAd.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.secondary)?.apply { text = nativeAd.body }
        adView.callToActionView = adView.findViewById<Button>(R.id.cta)?.apply { text = nativeAd.callToAction }
        adView.iconView = adView.findViewById<ImageView>(R.id.icon)?.apply { setImageDrawable(nativeAd.icon?.drawable) }
        adView.mediaView = adView.findViewById<MediaView>(R.id.media_view)?.apply { mediaContent = nativeAd.mediaContent }
        adView.findViewById<View>(R.id.progress_layout)?.visibility = View.GONE
        adView.findViewById<View>(R.id.native_ad_layout)?.visibility = View.VISIBLE
        // This comes after all asset views are assigned, so the ad is registered with them in
        // place.
        adView.setNativeAd(nativeAd)
    }
}
