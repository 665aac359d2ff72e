/*
 * Host-facing interstitial operations: show with a callback, query readiness and permission to
 * show, and reset.
 */
package com.telriro.ads.fullscreen.interstitial

import android.app.Activity
import com.telriro.ads.FullscreenAdRequestCallback

interface InterstitialsApi {
    fun showInterstitialAd(activity: Activity, requestCallback: FullscreenAdRequestCallback)

    fun canShowInterstitial(): Boolean

    fun isInterstitialLoaded(): Boolean

    fun resetInterstitials()
}
