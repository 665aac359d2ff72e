/*
 * Keeps per-type counts of started and finished ad loads, with their summed time, in one
 * process-wide instance. It logs a running average after each finished load. Both updates are
 * synchronized on the instance, so loads reported from several threads don't lose counts.
 */
package com.telriro.premiumhelper.performance

import timber.log.Timber

/**
 * Counts ad loads per ad type and their total loading time.
 */
class AdsLoadingPerformance private constructor() {

    private class Stats(var started: Int = 0, var finished: Int = 0, var totalTime: Long = 0L)

    private val stats = mutableMapOf<String, Stats>()

    @Synchronized
    private fun onStart(type: String) {
        stats.getOrPut(type) { Stats() }.started++
    }

    @Synchronized
    private fun onEnd(type: String, time: Long) {
        val typeStats = stats.getOrPut(type) { Stats() }
        typeStats.finished++
        typeStats.totalTime += time
        // finished was just incremented, so the divisor is never zero. For example, 300 ms and 500
        // ms give 800 / 2 = 400 ms.
        Timber.d("[Performance] $type loaded in $time ms; ${typeStats.finished} of ${typeStats.started} loads done, average ${typeStats.totalTime / typeStats.finished} ms")
    }

    fun onStartNativeAdLoading() = onStart("native")

    fun onEndNativeAdLoading(time: Long) = onEnd("native", time)

    fun onStartInterstitialLoading() = onStart("interstitial")

    fun onEndInterstitialLoading(time: Long) = onEnd("interstitial", time)

    fun onStartLoadingRewardedAd() = onStart("rewarded")

    fun onEndLoadingRewardedAd(time: Long) = onEnd("rewarded", time)

    companion object {
        private val instance = AdsLoadingPerformance()

        fun getInstance() = instance
    }
}
