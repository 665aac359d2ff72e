/*
 * Pairs a container view id with the banner size to show in it. banner() builds the common
 * one-entry list holding a standard-size banner for a single container.
 */
package com.telriro.ads

import androidx.annotation.IdRes
import com.telriro.ads.config.PHAdSize

data class BannerContainerConfig(
    @IdRes val containerViewId: Int,
    val bannerSize: PHAdSize
) {
    companion object {
        @JvmStatic
        fun banner(@IdRes containerViewId: Int): List<BannerContainerConfig> {
            return listOf(
                BannerContainerConfig(containerViewId, PHAdSize.BANNER)
            )
        }
    }
}
