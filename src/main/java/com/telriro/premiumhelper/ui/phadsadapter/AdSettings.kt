/*
 * Turns an AdMode into plain fields. Only the field that matches the mode is set, and the other
 * two keep their defaults.
 */
package com.telriro.premiumhelper.ui.phadsadapter

import timber.log.Timber

class AdSettings(
    val adType: PhAdsAdapter.AdType,
    val adMode: AdMode
) {
    /**
     * The defaults mean no fixed positions, no interval and no one-per-screen rule.
     */
    internal var fixedAdPositions = setOf<Int>()
    internal var repeatInterval = 0
    internal var oneAdPerScreen = false

    init {
        when (adMode) {
            is AdMode.Interval -> {
                // An interval of zero or below is only logged, which leaves repeatInterval at 0.
                if(adMode.interval > 0) {
                    repeatInterval = adMode.interval
                }  else {
                    Timber.e("AdSettings: adModeValue must be integer in AdDisplayType.INTERVAL")
                }
            }
            is AdMode.OneAdPerPage -> {
                // A disabled OneAdPerPage is only logged, so oneAdPerScreen stays false.
                if(adMode.enabled) {
                    oneAdPerScreen = true
                } else  {
                    Timber.e("AdSettings: adModeValue must be enabled in AdDisplayType.ONE_AD_PER_SCREEN")
                }
            }
            is AdMode.FixedPositions -> {
                try {
                    fixedAdPositions = adMode.listOfAdPositions
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e("AdSettings: adModeValue must be Set<Int> in AdDisplayType.FIXED_POSITIONS")
                }
            }
        }
    }
}
