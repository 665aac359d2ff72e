/*
 * The constructor is private, so only the two shared constants and adaptiveBanner create sizes;
 * fixed sizes keep width and height at zero.
 */
package com.telriro.ads.config

/**
 * Banner size; an adaptive banner carries its width and maximum height in dp.
 */
class PHAdSize private constructor(val sizeType: SizeType, val width: Int = 0, val height: Int = 0) {

    enum class SizeType { BANNER, MEDIUM_RECTANGLE, ADAPTIVE_BANNER }

    companion object {
        @JvmField
        val BANNER = PHAdSize(SizeType.BANNER)

        @JvmField
        val MEDIUM_RECTANGLE = PHAdSize(SizeType.MEDIUM_RECTANGLE)

        fun adaptiveBanner(width: Int, height: Int) = PHAdSize(SizeType.ADAPTIVE_BANNER, width, height)
    }
}
