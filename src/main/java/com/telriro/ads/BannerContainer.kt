/*
 * Implemented by screens that host banners; bannersConfig says where each goes and its size.
 */
package com.telriro.ads

interface BannerContainer {
    val bannersConfig: List<BannerContainerConfig>
}
