/*
 * Builds the rewarded provider named by the PH_ADS_PROVIDER configuration value. Each call creates
 * a fresh instance that shares the factory's scope and analytics. The value is matched by name,
 * ignoring case, so "admob" selects ADMOB and yields an AdMobRewardedProvider.
 */
package com.telriro.ads.fullscreen.rewarded

import com.telriro.ads.fullscreen.rewarded.admob.AdMobRewardedProvider
import com.telriro.ads.fullscreen.rewarded.applovin.ApplovinRewardedProvider
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import java.util.Locale

class RewardedProviderFactory(
    private val phScope: CoroutineScope,
    private val analytics: Analytics,
) {
    fun createProvider(configuration: Configuration) : RewardedProvider<*> {
        val entry = BuildConfig.PH_ADS_PROVIDER
        val value = configuration.get(entry.key, entry.default)
        // Falls back to the entry's default when the remote value is not a known provider
        val provider = try {
            // Uppercasing with Locale.ROOT makes the match independent of the device language,
            // whose casing rules can change letters such as i.
            Configuration.AdsProvider.valueOf(value.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            Timber.e("Invalid remote value for for '${entry.key::class.java.simpleName}': $value. Returning key's default value.")
            Configuration.AdsProvider.valueOf(entry.default.uppercase(Locale.ROOT))
        }
        // The when is an expression with no else, so it must list every AdsProvider value, and
        // each one maps to its network's provider.
        return when(provider) {
            Configuration.AdsProvider.ADMOB -> AdMobRewardedProvider(phScope, analytics)
            Configuration.AdsProvider.APPLOVIN -> ApplovinRewardedProvider(phScope, analytics)
        }
    }
}
