/*
 * Collects the app's settings for the premium helper into an immutable object that only Builder
 * can create. The flags and the main activity come from builder calls. The legal URLs and the
 * string values of configuration entries are read from the app's resources when build runs.
 * configMap is keyed by the BuildConfig entries' keys, so each value can be looked up by its
 * entry.
 */
package com.telriro.premiumhelper.configuration.appconfig

import android.app.Activity
import android.content.Context
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.R

/**
 * What the app tells the premium helper: its screens, the paywall layouts and its own values of
 * configuration entries, which Toto and Remote Config may override.
 */
class PremiumHelperConfiguration private constructor(
    val isDebugMode: Boolean,
    val useTestAds: Boolean,
    val mainActivityClass: Class<out Activity>,
    val startLikeProEnabled: Boolean,
    val termsUrl: String,
    val privacyPolicyUrl: String,
    internal val configMap: Map<String, String>
) {
    val introActivityClass: Class<out Activity>? = null
    val warmSplashActivityClass: Class<out Activity>? = null
    val relaunchLayout = R.layout.ph_activity_relaunch
    val relaunchOneTimeLayout = R.layout.ph_activity_relaunch
    val startLikeProLayout = R.layout.ph_activity_start_like_pro

    /**
     * Starts from the app's resources: the main sku, support address, legal pages and paywall URL.
     */
    class Builder(private val context: Context, private val isDebugMode: Boolean) {
        /**
         * Test ads follow the debug flag unless useTestAds is called, so a debug build uses them
         * by default.
         */
        private var useTestAds = isDebugMode
        private var mainActivityClass: Class<out Activity>? = null
        private var startLikeProEnabled = false

        fun useTestAds(useTestAds: Boolean) = apply { this.useTestAds = useTestAds }

        fun mainActivityClass(mainActivityClass: Class<out Activity>) = apply { this.mainActivityClass = mainActivityClass }

        /**
         * Shows the start-like-pro offer after the splash until onboarding is complete.
         */
        fun startLikeProEnabled(startLikeProEnabled: Boolean) = apply { this.startLikeProEnabled = startLikeProEnabled }

        /**
         * build throws IllegalArgumentException if mainActivityClass was never called. Both
         * support email entries get the same string resource.
         */
        fun build() = PremiumHelperConfiguration(
            isDebugMode,
            useTestAds,
            requireNotNull(mainActivityClass) { "The main activity class is required" },
            startLikeProEnabled,
            context.getString(R.string.ph_terms_url),
            context.getString(R.string.ph_privacy_policy_url),
            mapOf(
                BuildConfig.PH_MAIN_SKU.key to context.getString(R.string.main_sku),
                BuildConfig.PH_SUPPORT_EMAIL.key to context.getString(R.string.ph_support_email),
                BuildConfig.PH_SUPPORT_VIP_EMAIL.key to context.getString(R.string.ph_support_email),
                BuildConfig.PH_PAYWALL.key to context.getString(R.string.ph_paywall_url)
            )
        )
    }
}
