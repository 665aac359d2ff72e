package com.telriro.ads.ad_unit_provider

/**
 * Ad unit ids of the current ads provider; a blank id means that ad type has no unit.
 */
class AdUnitIdProvider(
    val bannerADUnit: String,
    val interstitialADUnit: String,
    val nativeADUnit: String,
    val rewardedADUnit: String,
)
