/*
 * Turns one paid ad impression from AdMob or AppLovin into a single record of provider, currency,
 * revenue, ad unit, ad type and network name, built through the two companion factories.
 */
package com.telriro.ads

import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdValue
import com.telriro.premiumhelper.configuration.Configuration

class PaidImpressionData(
    val adsProvider: Configuration.AdsProvider,
    val currency: String,
    val revenue: Double,
    val adUnitId: String,
    val adType: AdType,
    val networkName: String?,
) {
    companion object {
        /**
         * Division by a Double keeps fractions, so 2_500_000 micros becomes 2.5. The mediation
         * adapter name fills networkName.
         */
        fun fromAdMob(
            adUnitId: String,
            adType: AdType,
            admobAdValue: AdValue,
            mediationAdapter: String?,
        ): PaidImpressionData {
            return PaidImpressionData(
                Configuration.AdsProvider.ADMOB,
                admobAdValue.currencyCode,
                // AdMob reports revenue in micros
                admobAdValue.valueMicros / 1_000_000.0,
                adUnitId,
                adType,
                mediationAdapter,
            )
        }

        /**
         * Currency is fixed to USD here, and revenue passes through unchanged from the MaxAd.
         */
        fun fromApplovin(
            adUnitId: String,
            adType: AdType,
            maxAd: MaxAd,
        ): PaidImpressionData {
            return PaidImpressionData(
                Configuration.AdsProvider.APPLOVIN,
                "USD",
                maxAd.revenue,
                adUnitId,
                adType,
                maxAd.networkName,
            )
        }
    }
}
