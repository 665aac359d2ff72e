/*
 * Gates and performs banner loads. loadBanner returns null early, then switches to the main thread
 * and builds an AdMob AdView or an AppLovin MaxAdView. Each loader suspends in
 * suspendCancellableCoroutine until the SDK reports success or failure, then resumes with the view
 * or null. The listener stays on the view afterwards, so clicks and impressions keep reaching
 * analytics and the caller's AdListener. Ad unit ids are cached and refreshed only through
 * onConfigurationUpdated.
 */
package com.telriro.ads.banner

import android.app.Application
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.telriro.ads.AdType
import com.telriro.ads.PhAdError
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.ad_unit_provider.adsProvider
import com.telriro.ads.config.PHAdSize
import com.telriro.ads.utils.AdsErrorReporter
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Loads banner views through the configured ads provider.
 */
class BannerManager(
    private val application: Application,
    private val configuration: Configuration,
    private val preferences: Preferences,
    private val analytics: Analytics,
) : BannersApi {

    private val adUnitIdProviderFactory = AdUnitIdProviderFactory(configuration)
    /**
     * This snapshot is taken at construction and stays unchanged across configuration changes
     * until onConfigurationUpdated rebuilds it.
     */
    private var adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()

    fun onConfigurationUpdated() {
        adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()
    }

    /**
     * Suspends until the banner has loaded. Null when the user is premium, banners are forbidden,
     * there is no ad unit or loading failed.
     */
    suspend fun loadBanner(size: PHAdSize, adListener: AdListener?): View? {
        // Checks run in order: purchase, then allowed ad types, then ad unit id. Each one returns
        // null before any SDK object is created.
        if (preferences.hasActivePurchase()) {
            Timber.d("$TAG User is premium.")
            return null
        }
        if (!configuration.isAdAllowed(AdType.BANNER)) {
            Timber.w("$TAG Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            return null
        }
        val adUnitId = adUnitIdProvider.bannerADUnit
        // isBlank also rejects ids made only of spaces, not just the empty default of a missing
        // key.
        if (adUnitId.isBlank()) {
            PhAdError.EmptyAdUnitId.report(TAG, AdType.BANNER)
            return null
        }
        // Views are created and loaded on the main thread whatever dispatcher the caller used; the
        // result comes back on the caller's context.
        return withContext(Dispatchers.Main) {
            // The provider is read fresh here, while adUnitId comes from the cached snapshot. The
            // two match only if onConfigurationUpdated ran after the last configuration change.
            when (configuration.adsProvider) {
                Configuration.AdsProvider.ADMOB -> loadAdMobBanner(adUnitId, size, adListener)
                Configuration.AdsProvider.APPLOVIN -> loadApplovinBanner(adUnitId, size, adListener)
            }
        }
    }

    private suspend fun loadAdMobBanner(adUnitId: String, size: PHAdSize, adListener: AdListener?): View? =
        suspendCancellableCoroutine { continuation ->
            val adView = AdView(application)
            // ADAPTIVE_BANNER passes width and height straight to the inline adaptive size; the
            // other two types ignore them.
            adView.setAdSize(
                when (size.sizeType) {
                    PHAdSize.SizeType.BANNER -> AdSize.BANNER
                    PHAdSize.SizeType.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                    PHAdSize.SizeType.ADAPTIVE_BANNER -> AdSize.getInlineAdaptiveBannerAdSize(size.width, size.height)
                }
            )
            adView.setAdUnitId(adUnitId)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    Timber.d("$TAG AdMob banner loaded. AdUnitId=$adUnitId")
                    adListener?.onAdLoaded()
                    // isActive prevents a second resume, which would throw, when onAdLoaded fires
                    // again, and skips a cancelled wait. adListener still hears every load.
                    if (continuation.isActive) continuation.resume(adView)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.e("$TAG AdMob banner loading failed. Error - ${error.message}")
                    AdsErrorReporter.reportAdErrorAsync(application, "banner", error.message)
                    adListener?.onAdFailedToLoad(error)
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onAdClicked() {
                    analytics.onAdClick(AdType.BANNER)
                    adListener?.onAdClicked()
                }

                override fun onAdImpression() {
                    analytics.onAdShown(AdType.BANNER)
                    adListener?.onAdImpression()
                }
            })
            adView.loadAd(AdRequest.Builder().build())
        }

    /**
     * Any size other than MEDIUM_RECTANGLE, adaptive included, becomes a plain MAX banner, so
     * adaptive width and height go unused on this path.
     */
    private suspend fun loadApplovinBanner(adUnitId: String, size: PHAdSize, adListener: AdListener?): View? =
        suspendCancellableCoroutine { continuation ->
            val format = if (size.sizeType == PHAdSize.SizeType.MEDIUM_RECTANGLE) MaxAdFormat.MREC else MaxAdFormat.BANNER
            val adView = MaxAdView(adUnitId, format, application)
            adView.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    Timber.d("$TAG Applovin banner loaded. AdUnitId=$adUnitId")
                    adListener?.onAdLoaded()
                    if (continuation.isActive) continuation.resume(adView)
                }

                override fun onAdLoadFailed(adUnit: String, error: MaxError) {
                    Timber.e("$TAG Applovin banner loading failed. Error - ${error.message}")
                    AdsErrorReporter.reportAdErrorAsync(application, "banner", error.message)
                    // MaxError is repackaged as an AdMob LoadAdError carrying MAX's own code and
                    // message, so one AdListener type serves both providers.
                    adListener?.onAdFailedToLoad(LoadAdError(error.code, error.message))
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onAdClicked(ad: MaxAd) {
                    analytics.onAdClick(AdType.BANNER)
                    adListener?.onAdClicked()
                }

                // MAX's display event counts as the impression, both for analytics and for
                // adListener.
                override fun onAdDisplayed(ad: MaxAd) {
                    analytics.onAdShown(AdType.BANNER)
                    adListener?.onAdImpression()
                }

                override fun onAdHidden(ad: MaxAd) {}

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

                override fun onAdExpanded(ad: MaxAd) {}

                override fun onAdCollapsed(ad: MaxAd) {}
            })
            adView.loadAd()
        }

    companion object {
        private const val TAG = "[BannerManager]"
    }
}
