/*
 * Chooses the interstitial implementation for the ads provider configured at call time. Each call
 * builds a fresh provider that shares the same scope and analytics. The result is typed
 * InterstitialProvider<*> because each SDK's ad object type differs.
 */
package com.telriro.ads.fullscreen.interstitial

import com.telriro.ads.ad_unit_provider.adsProvider
import com.telriro.ads.fullscreen.interstitial.admob.AdMobInterstitialProvider
import com.telriro.ads.fullscreen.interstitial.applovin.ApplovinInterstitialProvider
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.CoroutineScope

class InterstitialProviderFactory(
    private val phScope: CoroutineScope,
    private val analytics: Analytics,
) {
    fun createProvider(configuration: Configuration): InterstitialProvider<*> {
        return when (configuration.adsProvider) {
            Configuration.AdsProvider.ADMOB -> AdMobInterstitialProvider(phScope, analytics)
            Configuration.AdsProvider.APPLOVIN -> ApplovinInterstitialProvider(phScope, analytics)
        }
    }
}
