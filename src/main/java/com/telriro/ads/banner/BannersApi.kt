package com.telriro.ads.banner

/**
 * Banners reach the screen through PhBannerAdView, PhShimmerBannerAdView and BannerContainer
 * screens; this API offers nothing more to the host.
 */
interface BannersApi
