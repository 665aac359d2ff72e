/*
 * Exposes one AdManager's interstitial, rewarded, banner and native managers as their narrower API
 * types, reading each manager once at construction.
 */
package com.telriro.ads

import com.telriro.ads.banner.BannersApi
import com.telriro.ads.fullscreen.interstitial.InterstitialsApi
import com.telriro.ads.fullscreen.rewarded.RewardedApi
import com.telriro.ads.native_ad.NativeAdsApi

class AdsApiHolder(
    adManager: AdManager,
) {
    val interstitialsApi: InterstitialsApi = adManager.interstitialManager
    val rewardedApi: RewardedApi = adManager.rewardedAdManager
    val bannersApi: BannersApi = adManager.bannerManager
    val nativeAdsApi: NativeAdsApi = adManager.nativeAdsManager
}
