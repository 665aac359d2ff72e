/*
 * Times interstitial loads using one open start time and counts failures in a row, writing both to
 * the log. A null start time means no load is open, so finishing or cancelling without a start
 * logs nothing and leaves the counter alone.
 */
package com.telriro.ads.fullscreen.interstitial

import com.telriro.ads.PhAdError
import timber.log.Timber

/**
 * Follows each interstitial load from start to its end (loaded, failed or cancelled by a reset)
 * and logs how long it took and how many loads failed in a row.
 */
class InterstitialsLoadingTracker {

    private var loadingStartTime: Long? = null
    private var failuresInRow = 0

    fun onLoadingStarted() {
        loadingStartTime = System.currentTimeMillis()
    }

    fun onLoadingFailed(error: PhAdError.LoadAdError) {
        failuresInRow++
        Timber.w("[InterstitialManager] Loading failed ($failuresInRow in a row): ${error.message}")
    }

    fun onLoadingFinished(isSuccess: Boolean) {
        val start = loadingStartTime ?: return
        loadingStartTime = null
        // Only a successful finish clears the streak: failures logged as 1, 2, 3 in a row drop
        // back to 0 on the next success, while a reset keeps the count.
        if (isSuccess) failuresInRow = 0
        Timber.d("[InterstitialManager] Loading finished: success=$isSuccess, time=${System.currentTimeMillis() - start}ms")
    }

    fun onCancelledByReset() {
        if (loadingStartTime != null) {
            Timber.d("[InterstitialManager] Loading cancelled by reset")
            loadingStartTime = null
        }
    }
}
