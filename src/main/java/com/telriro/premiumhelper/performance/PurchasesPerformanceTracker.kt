/*
 * Times offer loading with a single shared start time in one instance. onStartLoadOffers must come
 * before onEndLoadOffers, and a second start overwrites the first.
 */
package com.telriro.premiumhelper.performance

import android.os.SystemClock
import timber.log.Timber

/**
 * Measures how long paywalls take to load their offers.
 */
class PurchasesPerformanceTracker private constructor() {

    var offerScreenName: String? = null

    private var loadStartTime = 0L

    fun onStartLoadOffers() {
        loadStartTime = SystemClock.elapsedRealtime()
    }

    fun onEndLoadOffers() {
        Timber.d("[Performance] $offerScreenName offers loaded in ${SystemClock.elapsedRealtime() - loadStartTime} ms")
    }

    companion object {
        private val instance = PurchasesPerformanceTracker()

        fun getInstance() = instance
    }
}
