/*
 * Builds the native-ad provider named by the ads-provider configuration entry, handing each
 * provider the same coroutine scope, application and analytics. A configured value that is not a
 * known provider falls back to the entry's default.
 */
package com.telriro.ads.native_ad

import android.app.Application

import com.telriro.ads.native_ad.admob.AdMobNativeAdProvider
import com.telriro.ads.native_ad.applovin.ApplovinNativeAdProvider
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.configuration.Configuration.AdsProvider

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

class NativeAdsProviderFactory(
    private val phScope: CoroutineScope,
    private val application: Application,
    private val analytics: Analytics
) {
    fun createProvider(configuration: Configuration): NativeAdProvider {
        val entry = BuildConfig.PH_ADS_PROVIDER
        val value = configuration.get(entry.key, entry.default) as String
        // Fall back to the entry's default provider when the configured value is not a known provider
        val plannedAdProvider = try {
            // The value is upper-cased before lookup, so "admob" or "AdMob" both resolve to ADMOB.
            enumValueOf<AdsProvider>(value.uppercase())
        } catch (e: IllegalArgumentException) {
            Timber.e(
                "Invalid remote value for for '" + entry.key.javaClass.simpleName + "': " + value +
                    ". Returning key's default value."
            )
            // The default is not checked, so an invalid default still throws
            // IllegalArgumentException from createProvider.
            enumValueOf<AdsProvider>((entry.default as String).uppercase())
        }
        // This when covers every AdsProvider constant with no else branch, so adding a constant
        // needs a new branch here.
        return when (plannedAdProvider) {
            AdsProvider.ADMOB
                -> AdMobNativeAdProvider(phScope, application, analytics)

            AdsProvider.APPLOVIN
                -> ApplovinNativeAdProvider(phScope, application, analytics)
        }
    }
}
