/*
 * Builds three named map repositories: one over the Toto map supplier, one over Firebase Remote
 * Config values as strings, and one over the app's own config map. Every lookup is answered by the
 * first repository that holds the key. The order is recomputed from forcedConfigSource on each
 * lookup, so a change to it takes effect at once. Ad checks and the cached map views use the same
 * repositories.
 */
package com.telriro.premiumhelper.configuration

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.telriro.ads.AdType
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.ad_unit_provider.adsProvider
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration

/**
 * The premium helper's settings. A value comes from the first source that holds its key: the Toto
 * configuration, then Firebase Remote Config, then the app's configuration; else the default.
 */
class Configuration internal constructor(val appConfig: PremiumHelperConfiguration, totoConfig: () -> Map<String, String>) {

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    private val totoRepository = MapConfigRepository("toto", totoConfig)
    /**
     * Remote Config values are read again through the supplier on each use and turned into
     * strings.
     */
    private val firebaseRepository = MapConfigRepository("firebase") { remoteConfig.all.mapValues { it.value.asString() } }
    private val appRepository = MapConfigRepository("app") { appConfig.configMap }

    /**
     * A remote source the secret settings force: while set, only its values apply over the app's.
     */
    internal var forcedConfigSource: ForcedConfigSource = ForcedConfigSource.None

    private val repositories
        get() = when (forcedConfigSource) {
            // Forcing Toto skips Firebase, so a key that only Firebase holds falls through to the
            // app's value or the default.
            ForcedConfigSource.TotoConfig -> listOf(totoRepository, appRepository)
            ForcedConfigSource.FirebaseConfig -> listOf(firebaseRepository, appRepository)
            // Normal order: Toto overrides Firebase, and Firebase overrides the app.
            ForcedConfigSource.None -> listOf(totoRepository, firebaseRepository, appRepository)
        }

    val isDebugMode: Boolean
        get() = appConfig.isDebugMode

    val relaunchLayout: Int
        get() = appConfig.relaunchLayout

    val relaunchOneTimeLayout: Int
        get() = appConfig.relaunchOneTimeLayout

    val startLikeProLayout: Int
        get() = appConfig.startLikeProLayout

    fun <T> get(entry: ConfigurationEntry<T>): T = get(entry.key, entry.default)

    fun <T> get(key: String, default: T): T {
        // The first repository that holds the key supplies the value; if none holds it, the
        // default is returned as it is.
        val repository = repositories.firstOrNull { it.contains(key) } ?: return default
        return with(repository) { getValue(key, default) }
    }

    /**
     * An ad type is shown only when the configuration names an ad unit for it.
     */
    fun isAdAllowed(adType: AdType) = get(AdUnitIdProviderFactory.adUnitKey(adsProvider, adType), "").isNotEmpty()

    fun getCachedFirebaseConfig() = firebaseRepository.asMap()

    fun getCachedTotoConfig() = totoRepository.asMap()

    /**
     * Fetches and applies the latest Remote Config values, then calls onComplete, also on failure.
     */
    fun updateFirebaseConfig(onComplete: () -> Unit) {
        // The listener runs on success and failure alike, so onComplete cannot tell whether new
        // values were applied.
        remoteConfig.fetchAndActivate().addOnCompleteListener { onComplete() }
    }

    enum class AdsProvider { ADMOB, APPLOVIN }

    enum class CappingType { SESSION, GLOBAL }

    /**
     * The entries, each registered with its default in DEFAULT_CONFIGURATION_MAP.
     */
    object Params {
        val DEFAULT_CONFIGURATION_MAP = mutableMapOf<String, String>()

        /**
         * Empty-string defaults stay empty unless one of the sources holds the key.
         */
        val PH_MAIN_SKU = ConfigurationEntry("main_sku", "")
        val PH_ONETIME_OFFER_SKU = ConfigurationEntry("onetime_offer_sku", "")
        val PH_ONETIME_OFFER_STRIKETHROUGH_SKU = ConfigurationEntry("onetime_offer_strikethrough_sku", "")
        val PH_SHOW_TRIAL_ON_CTA = ConfigurationEntry("show_trial_on_cta", false)
        val PH_PAYWALL = ConfigurationEntry("paywall", "")
        val PH_SUPPORT_EMAIL = ConfigurationEntry("support_email", "")
        val PH_SUPPORT_VIP_EMAIL = ConfigurationEntry("support_vip_email", "")
        val PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM = ConfigurationEntry("show_manage_subscriptions_settings_item", true)
        val PH_ENABLE_CONTRAST_CHECKER = ConfigurationEntry("enable_contrast_checker", false)
        val PH_ADS_PROVIDER = ConfigurationEntry("ads_provider", "admob")
        /**
         * Numeric entries default to Long, so get returns a Long for them.
         */
        val PH_INTERSTITIAL_CAPPING_SECONDS = ConfigurationEntry("interstitial_capping_seconds", 30L)
        val PH_INTERSTITIAL_CAPPING_TYPE = ConfigurationEntry("interstitial_capping_type", "session")
        val PH_BACKGROUND_INTERSTITIAL_THRESHOLD = ConfigurationEntry("background_interstitial_threshold", 0L)
        val PH_PREVENT_AD_FRAUD = ConfigurationEntry("prevent_ad_fraud", false)
        val PH_REWARDED_AD_PRECACHE_ENABLED = ConfigurationEntry("rewarded_ad_precache_enabled", true)
        val PH_SINGULAR_ENABLED = ConfigurationEntry("singular_enabled", true)
        val PH_CAMPAIGN_ATTRIBUTION_ENABLED = ConfigurationEntry("campaign_attribution_enabled", true)
        val PH_CAMPAIGN_ATTRIBUTION_LINK = ConfigurationEntry("campaign_attribution_link", "")
        val SHOW_AD_ON_APP_EXIT = ConfigurationEntry("show_ad_on_app_exit", false)
    }
}
