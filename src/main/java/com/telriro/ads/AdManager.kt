package com.telriro.ads

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.ad_unit_provider.adsProvider
import com.telriro.ads.banner.BannerManager
import com.telriro.ads.config.PHAdSize
import com.telriro.ads.fullscreen.interstitial.InterstitialManager
import com.telriro.ads.fullscreen.interstitial.InterstitialsLoadingTracker
import com.telriro.ads.fullscreen.rewarded.RewardedManager
import com.telriro.ads.native_ad.NativeAdsManager
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.PHResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Owns the interstitial, rewarded, banner and native managers, starts the configured ads SDK and
 * places banners into the screens' containers.
 */
class AdManager(
    private val application: Application,
    private val configuration: Configuration,
    private val preferences: Preferences,
    analytics: Analytics,
    private val phScope: CoroutineScope,
) {
    internal val interstitialManager =
        InterstitialManager(phScope, application, configuration, preferences, analytics, InterstitialsLoadingTracker())
    internal val rewardedAdManager = RewardedManager(phScope, application, configuration, preferences, analytics)
    val bannerManager = BannerManager(application, configuration, preferences, analytics)
    val nativeAdsManager = NativeAdsManager(phScope, application, configuration, analytics)

    private val adUnitIdProviderFactory = AdUnitIdProviderFactory(configuration)

    /**
     * The native ad kept for the exit confirmation; taken by getNativeAd.
     */
    private val exitNativeAd = MutableStateFlow<NativeAd?>(null)

    /**
     * Called once the configuration is ready: applies it, starts placing banners and initialises
     * the ads SDK, after which the managers start preloading.
     */
    fun initAds() {
        onConfigurationUpdated()
        BannerAdLoader(application, this, preferences).start()
        val onInitCompleted = {
            Timber.d("Ads provider initialized: ${configuration.adsProvider}")
            interstitialManager.onAdsProviderInitCompleted()
            rewardedAdManager.onAdsProviderInitCompleted()
            nativeAdsManager.onAdsProviderInitCompleted()
        }
        when (configuration.adsProvider) {
            Configuration.AdsProvider.ADMOB -> MobileAds.initialize(application) { onInitCompleted() }
            Configuration.AdsProvider.APPLOVIN -> AppLovinSdk.getInstance(application).initializeSdk { onInitCompleted() }
        }
    }

    fun onConfigurationUpdated() {
        interstitialManager.onConfigurationUpdated()
        rewardedAdManager.onConfigurationUpdated()
        bannerManager.onConfigurationUpdated()
        nativeAdsManager.onConfigurationUpdated()
    }

    suspend fun loadBanner(size: PHAdSize, adListener: AdListener? = null): View? =
        bannerManager.loadBanner(size, adListener)

    /**
     * Loads a banner into each container the activity or fragment names.
     */
    fun loadBanners(container: BannerContainer) {
        loadBanners(container.bannersConfig) { id -> container.findContainerView(id) }
    }

    fun removeBanners(container: BannerContainer) {
        container.bannersConfig.forEach { container.findContainerView(it.containerViewId)?.removeBanner() }
    }

    /**
     * The main activity's single banner goes into its ph_banner_container view.
     */
    fun loadBanner(activity: Activity) {
        loadBanners(BannerContainerConfig.banner(R.id.ph_banner_container)) { id -> activity.findViewById(id) }
    }

    fun removeBanner(activity: Activity) {
        activity.findViewById<ViewGroup>(R.id.ph_banner_container)?.removeBanner()
    }

    private fun loadBanners(configs: List<BannerContainerConfig>, findView: (Int) -> ViewGroup?) {
        configs.forEach { config ->
            val containerView = findView(config.containerViewId) ?: return@forEach
            phScope.launch(Dispatchers.Main) {
                val banner = loadBanner(config.bannerSize) ?: return@launch
                containerView.removeBanner()
                containerView.addView(banner)
            }
        }
    }

    private fun BannerContainer.findContainerView(id: Int): ViewGroup? = when (this) {
        is Activity -> findViewById(id)
        is Fragment -> view?.findViewById(id)
        else -> null
    }

    private fun ViewGroup.removeBanner() {
        children.forEach {
            when (it) {
                is AdView -> it.destroy()
                is MaxAdView -> it.destroy()
            }
        }
        removeAllViews()
    }

    /**
     * Loads the AdMob native ad the exit confirmation shows, and keeps it until getNativeAd takes it.
     */
    suspend fun loadNativeAd(isExit: Boolean): PHResult<Unit> {
        Timber.d("[NativeAdManager] loadNativeAd: isExit=$isExit")
        val adUnitId = adUnitIdProviderFactory.createAdUnitIdProvider().nativeADUnit
        if (preferences.hasActivePurchase() || configuration.adsProvider != Configuration.AdsProvider.ADMOB ||
            adUnitId.isBlank()
        ) {
            return PHResult.Failure(IllegalStateException("No AdMob native ad for this user and configuration"))
        }
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                AdLoader.Builder(application, adUnitId)
                    .forNativeAd { nativeAd ->
                        exitNativeAd.value = nativeAd
                        if (continuation.isActive) continuation.resume(PHResult.Success(Unit))
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            Timber.e("[NativeAdManager] Exit native ad loading failed. Error - ${error.message}")
                            if (continuation.isActive) continuation.resume(PHResult.Failure(RuntimeException(error.message)))
                        }
                    })
                    .build()
                    .loadAd(AdRequest.Builder().build())
            }
        }
    }

    fun hasNativeAd(): Boolean = exitNativeAd.value != null

    /**
     * Waits up to timeout ms for the kept native ad and takes it, so the next exit loads a fresh one.
     */
    suspend fun getNativeAd(timeout: Long): NativeAd = withTimeout(timeout) {
        exitNativeAd.filterNotNull().first().also { exitNativeAd.value = null }
    }
}
