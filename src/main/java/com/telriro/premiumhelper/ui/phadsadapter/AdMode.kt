/*
 * Picks how ads are placed: at a repeating interval, one per page, or at fixed positions. Each
 * variant returns its companion constant as type, so callers can switch on an Int.
 */
package com.telriro.premiumhelper.ui.phadsadapter

sealed class AdMode {
    abstract val type: Int

    data class Interval(val interval: Int) : AdMode() {
        override val type: Int
            get() = TYPE_INTERVAL
    }

    data class OneAdPerPage(val enabled: Boolean = true): AdMode() {
        override val type: Int
            get() = TYPE_ONE_AD_PER_PAGE
    }

    data class FixedPositions(val listOfAdPositions: Set<Int>) : AdMode() {
        override val type: Int
            get() = TYPE_FIXED_POSITIONS
    }

    companion object {
        const val TYPE_INTERVAL = 0
        const val TYPE_ONE_AD_PER_PAGE = 1
        const val TYPE_FIXED_POSITIONS = 2
    }
}
