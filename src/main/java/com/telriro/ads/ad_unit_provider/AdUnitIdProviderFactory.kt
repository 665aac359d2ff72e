/*
 * Turns configuration into the ad unit ids that each ad type loads with. adsProvider picks the SDK
 * from one configuration entry. The factory then builds one key per ad type from that provider's
 * name and reads each id, so switching provider changes every key at once. Nothing is cached here:
 * each createAdUnitIdProvider call reads current values, and an earlier result keeps the old ones.
 */
package com.telriro.ads.ad_unit_provider

import com.telriro.ads.AdType
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration
import java.util.Locale
import timber.log.Timber

/**
 * The ads provider named by PH_ADS_PROVIDER, or the entry's default when the name is unknown.
 */
internal val Configuration.adsProvider: Configuration.AdsProvider
    get() {
        // A getter, so it is recomputed on every read: a changed remote value takes effect at the
        // next access, and an invalid one is logged each time.
        val entry = BuildConfig.PH_ADS_PROVIDER
        val value = get(entry)
        // The match ignores case, so a remote "applovin" uppercases to APPLOVIN; Locale.ROOT keeps
        // that uppercasing independent of the device language.
        return Configuration.AdsProvider.entries.firstOrNull { it.name == value.uppercase(Locale.ROOT) }
            ?: Configuration.AdsProvider.valueOf(entry.default.uppercase(Locale.ROOT)).also {
                Timber.e("Invalid remote value for '${entry.key}': $value. Returning key's default value.")
            }
    }

/**
 * Reads the ad unit ids of the configured provider from the configuration, one key per provider
 * and ad type: ad_unit_admob_banner, ad_unit_applovin_rewarded, ...
 */
class AdUnitIdProviderFactory(private val configuration: Configuration) {

    fun createAdUnitIdProvider(): AdUnitIdProvider {
        val provider = configuration.adsProvider
        return AdUnitIdProvider(
            bannerADUnit = adUnitId(provider, AdType.BANNER),
            interstitialADUnit = adUnitId(provider, AdType.INTERSTITIAL),
            nativeADUnit = adUnitId(provider, AdType.NATIVE),
            rewardedADUnit = adUnitId(provider, AdType.REWARDED),
        )
    }

    /**
     * A missing key yields the empty default instead of failing.
     */
    private fun adUnitId(provider: Configuration.AdsProvider, adType: AdType): String =
        configuration.get(adUnitKey(provider, adType), "")

    companion object {
        fun adUnitKey(provider: Configuration.AdsProvider, adType: AdType) =
            "ad_unit_${provider.name.lowercase(Locale.ROOT)}_${adType.name.lowercase(Locale.ROOT)}"
    }
}
