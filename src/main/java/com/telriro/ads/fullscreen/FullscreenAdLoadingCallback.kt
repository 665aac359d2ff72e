/*
 * Declares the callbacks a fullscreen ad loader reports its load start, success and failure
 * through.
 */
package com.telriro.ads.fullscreen

import android.app.Activity
import com.telriro.ads.PhAdError

interface FullscreenAdLoadingCallback {

    fun onLoadingStarted()
    fun onLoadingCompleted()
    fun onLoadingFailed(activity: Activity, error: PhAdError.LoadAdError)
}
