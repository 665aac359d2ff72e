package com.telriro.ads.native_ad

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telriro.ads.AdType.NATIVE
import com.telriro.ads.PhAdError
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.utils.AdsErrorReporter
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.performance.AdsLoadingPerformance

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Front end for native ads: builds decorated ad views and loads them through whichever provider
 * the configuration currently selects, adding analytics, timing and error reporting around the
 * caller's callbacks.
 */
class NativeAdsManager(
    phScope: CoroutineScope,
    private val application: Application,
    private val configuration: Configuration,
    private val analytics: Analytics
) : NativeAdsApi {

    private val nativeAdProviderFactory = NativeAdsProviderFactory(phScope, application, analytics)
    private val adUnitIdProviderFactory = AdUnitIdProviderFactory(configuration)

    /**
     * Both providers are vars because onConfigurationUpdated replaces them. Every call reads the
     * field at call time, so loads started after an update go through the new provider.
     */
    private var nativeAdProvider = nativeAdProviderFactory.createProvider(configuration)
    private var adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()

    /**
     * One start time is shared by all loads. Overlapping loads overwrite it, so each duration is
     * measured from the most recent onLoadingStarted.
     */
    private var nativeAdStartLoadingTime = 0L

    /**
     * Creates view for native ad.
     *
     * @param viewType [NativeAdViewType] of ad view.
     */
    override fun createNativeAdView(viewType: NativeAdViewType): PhNativeAdView {
        return createNativeAdView(viewType, NativeAdLoadingDecorationType.SHIMMER)
    }

    /**
     * Creates view for native ad. Asynchronously requests ad data to show
     *
     * @param viewType [NativeAdViewType] of ad view.
     */
    override suspend fun loadNativeAd(viewType: NativeAdViewType): PhNativeAd {
        return loadNativeAd(createNativeAdView(viewType))
    }

    /**
     * Creates view for native ad. Asynchronously requests ad data to show
     *
     * @param viewType [NativeAdViewType] of ad view.
     */
    override fun loadNativeAdRx(viewType: NativeAdViewType): Single<PhNativeAd> {
        return loadNativeAdRx(createNativeAdView(viewType))
    }

    /**
     * Creates view for native ad.
     *
     * @param viewBinder [PhNativeAdViewBinder] of ad view.
     */
    override fun createNativeAdView(viewBinder: PhNativeAdViewBinder): PhNativeAdView {
        return createNativeAdView(viewBinder, NativeAdLoadingDecorationType.SHIMMER)
    }

    /**
     * Creates view for native ad. Asynchronously requests ad data to show
     *
     * @param viewBinder [PhNativeAdViewBinder] of ad view.
     */
    override suspend fun loadNativeAd(viewBinder: PhNativeAdViewBinder): PhNativeAd {
        return loadNativeAd(createNativeAdView(viewBinder))
    }

    /**
     * Creates view for native ad. Asynchronously requests ad data to show
     *
     * @param viewBinder [PhNativeAdViewBinder] of ad view.
     */
    override fun loadNativeAdRx(viewBinder: PhNativeAdViewBinder): Single<PhNativeAd> {
        return loadNativeAdRx(createNativeAdView(viewBinder))
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewType [NativeAdViewType] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     *
     * @return templated view object
     */
    override fun createNativeAdView(
        viewType: NativeAdViewType,
        decorationType: NativeAdLoadingDecorationType
    ): PhNativeAdView {
        Timber.d("[NativeAdManager] createNativeAdView: viewType=$viewType,decorationType=$decorationType")
        return nativeAdProvider.createNativeAdView(viewType)
            .decorate(decorationType)
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewType [NativeAdViewType] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override suspend fun loadNativeAd(
        viewType: NativeAdViewType,
        decorationType: NativeAdLoadingDecorationType
    ): PhNativeAd {
        return loadNativeAd(createNativeAdView(viewType, decorationType))
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewType [NativeAdViewType] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override fun loadNativeAdRx(
        viewType: NativeAdViewType,
        decorationType: NativeAdLoadingDecorationType
    ): Single<PhNativeAd> {
        return loadNativeAdRx(createNativeAdView(viewType, decorationType))
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param binder [PhNativeAdViewBinder] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override suspend fun loadNativeAd(
        binder: PhNativeAdViewBinder,
        decorationType: NativeAdLoadingDecorationType
    ): PhNativeAd {
        return loadNativeAd(createNativeAdView(binder, decorationType))
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param binder [PhNativeAdViewBinder] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override fun loadNativeAdRx(
        binder: PhNativeAdViewBinder,
        decorationType: NativeAdLoadingDecorationType
    ): Single<PhNativeAd> {
        return loadNativeAdRx(createNativeAdView(binder, decorationType))
    }

    /**
     * Loads native ad into the given view.
     *
     * @param phNativeAdView view of native ad
     */
    override suspend fun loadNativeAd(phNativeAdView: PhNativeAdView): PhNativeAd {
        Timber.d("[NativeAdManager] loadNativeAd")
        // The premium check runs before the configuration check, so a premium user always gets
        // UserIsPremium even when native ads are also forbidden. Failures here are thrown as
        // RuntimeException carrying the PhAdError message.
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            Timber.d("[NativeAdManager] User is premium.")
            throw RuntimeException(PhAdError.UserIsPremium.message)
        }

        if (!configuration.isAdAllowed(NATIVE)) {
            Timber.d("[NativeAdManager] Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            throw RuntimeException(PhAdError.ForbiddenByConfiguration.message)
        }

        val adUnitId = getAdUnitId()
        // isBlank rejects both empty and whitespace-only ids. The error is reported before it is
        // thrown.
        if (adUnitId.isBlank()) {
            PhAdError.EmptyAdUnitId.report("[NativeAdManager]", NATIVE)
            throw RuntimeException(PhAdError.EmptyAdUnitId.message)
        }

        // The provider load runs on the main thread. The wrapper gets no caller callbacks, so only
        // analytics, timing and the decorator react to events, and the ad is returned directly.
        return withContext(Dispatchers.Main) {
            nativeAdProvider.loadNativeAdSuspend(adUnitId, phNativeAdView, wrapCallback(null))
        }
    }

    /**
     * Loads native ad into the given view.
     *
     * @param adView view of native ad
     */
    override fun loadNativeAdRx(adView: PhNativeAdView): Single<PhNativeAd> {
        // Bridges the callback API to a Single. After disposal, results are dropped rather than
        // emitted. A PhAdError becomes a plain Throwable holding only its message.
        return Single.create<PhNativeAd> { emitter ->
            loadNativeAd(adView, object : NativeAdCallbackAdapter() {
                override fun onLoadingCompleted(nativeAd: PhNativeAd) {
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(nativeAd)
                    }
                }

                override fun onLoadingFailed(adView: PhNativeAdView, error: PhAdError) {
                    if (!emitter.isDisposed) {
                        emitter.onError(Throwable(error.message))
                    }
                }
            })
        }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Creates view for native ad.
     *
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     * @param binder [PhNativeAdViewBinder] to create ad view
     */
    override fun createNativeAdView(
        binder: PhNativeAdViewBinder,
        decorationType: NativeAdLoadingDecorationType,
    ): PhNativeAdView {
        Timber.d("[NativeAdManager] createNativeAdView: decorationType=$decorationType")
        return nativeAdProvider.createNativeAdView(binder)
            .decorate(decorationType)
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewType [NativeAdViewType] of ad view.
     */
    override fun loadNativeAd(viewType: NativeAdViewType, callbacks: NativeAdCallbacks) {
        loadNativeAd(createNativeAdView(viewType), callbacks)
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewBinder [PhNativeAdViewBinder] of ad view.
     */
    override fun loadNativeAd(viewBinder: PhNativeAdViewBinder, callbacks: NativeAdCallbacks) {
        loadNativeAd(createNativeAdView(viewBinder), callbacks)
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param viewType [NativeAdViewType] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override fun loadNativeAd(
        viewType: NativeAdViewType,
        decorationType: NativeAdLoadingDecorationType,
        callbacks: NativeAdCallbacks
    ) {
        loadNativeAd(createNativeAdView(viewType, decorationType), callbacks)
    }

    /**
     * Creates view for native ad, that displays this ad
     *
     * @param binder [PhNativeAdViewBinder] of ad view.
     * @param decorationType [NativeAdLoadingDecorationType] of ad and status views.
     */
    override fun loadNativeAd(
        binder: PhNativeAdViewBinder,
        decorationType: NativeAdLoadingDecorationType,
        callbacks: NativeAdCallbacks
    ) {
        loadNativeAd(createNativeAdView(binder, decorationType), callbacks)
    }

    /**
     * Loads native ad into the given view.
     *
     * @param adView view of native ad
     * @param callbacks callbacks of ad loading
     */
    override fun loadNativeAd(adView: PhNativeAdView, callbacks: NativeAdCallbacks) {
        Timber.d("[NativeAdManager] loadNativeAd")
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            Timber.d("[NativeAdManager] User is premium.")
            callbacks.onLoadingFailed(adView, PhAdError.UserIsPremium)
            return
        }

        val adUnitId = getAdUnitId()
        if (adUnitId.isBlank()) {
            PhAdError.EmptyAdUnitId.report("[NativeAdManager]", NATIVE)
            callbacks.onLoadingFailed(adView, PhAdError.EmptyAdUnitId)
            return
        }

        // Unlike the suspend variant, this path reports failures through callbacks and returns
        // normally.
        nativeAdProvider.loadNativeAd(adUnitId, adView, wrapCallback(callbacks))
    }

    /**
     * Wraps the ad view with a loading decorator of the given type.
     * The resulting view stays invisible until loading finishes.
     *
     * @param decorationType [NativeAdLoadingDecorationType] for ad and status views container.
     *
     * @return decorated [PhNativeAdView]
     */
    private fun PhNativeAdView.decorate(decorationType: NativeAdLoadingDecorationType): PhNativeAdView {
        // NONE keeps the original view as the root. SHIMMER makes the inflated wrapper the root,
        // and the ad view becomes its child.
        val updatedView = when (decorationType) {
            NativeAdLoadingDecorationType.NONE -> {
                PhNativeAdView(
                    view,
                    viewBinder,
                    SimpleLoadingDecorator(view)
                )
            }

            NativeAdLoadingDecorationType.SHIMMER -> {
                // Wrap the ad view into the shimmer container
                val shimmerView = LayoutInflater
                    .from(view.context)
                    .inflate(R.layout.ph_native_ad_shimmer_wrapper, null)
                    .apply {
                        this as ViewGroup
                        // Index 0 places the ad view first among the wrapper's children, so it is
                        // drawn beneath any shimmer children.
                        addView(view, 0)
                    }

                PhNativeAdView(
                    shimmerView as ViewGroup,
                    viewBinder,
                    ShimmerLoadingDecorator(view, shimmerView)
                )
            }
        }
        // INVISIBLE keeps the view's layout space while loading. The decorator's onLoadingFinished
        // handles revealing it; on failure the wrapper sets it to GONE.
        updatedView.view.visibility = View.INVISIBLE
        return updatedView
    }

    private fun getAdUnitId(): String {
        return adUnitIdProvider.nativeADUnit
    }

    private fun onNativeAdLoadingCompleted() {
        // Example: onLoadingStarted at 1000 ms and completion at 1450 ms gives 450 ms. The result
        // relies on onLoadingStarted having set the start time in this manager.
        val duration = System.currentTimeMillis() - nativeAdStartLoadingTime
        AdsLoadingPerformance.getInstance().onEndNativeAdLoading(duration)
    }

    /**
     * Order per event: log, then analytics or timing, then the caller's callback (if any), then
     * the decorator. A null callbacks still runs every other step.
     */
    private fun wrapCallback(callbacks: NativeAdCallbacks?) = object : NativeAdCallbacks {

        override fun onAdClicked() {
            Timber.d("[NativeAdManager] onNativeAdClicked")

            analytics.onAdClick(NATIVE)
            callbacks?.onAdClicked()
        }

        override fun onAdImpression() {
            Timber.d("[NativeAdManager] onAdImpression")
            analytics.onAdShown(NATIVE)
            callbacks?.onAdImpression()
        }

        override fun onLoadingCompleted(nativeAd: PhNativeAd) {
            Timber.d("[NativeAdManager] onLoadingCompleted")
            onNativeAdLoadingCompleted()
            // The caller is notified before the decorator finishes, so the caller sees the view
            // still in its loading state.
            callbacks?.onLoadingCompleted(nativeAd)
            nativeAd.nativeAdView().loadingDecorator?.onLoadingFinished()
        }

        override fun onLoadingFailed(adView: PhNativeAdView, error: PhAdError) {
            Timber.w("[NativeAdManager] onLoadingFailed")
            onNativeAdLoadingCompleted()
            AdsErrorReporter.reportAdErrorAsync(application, "native_ad", error.message)
            callbacks?.onLoadingFailed(adView, error)
            adView.loadingDecorator?.onLoadingFinished()
            // This runs after the caller's callback, so any visibility the caller sets is
            // overridden with GONE.
            adView.view.visibility = View.GONE
        }

        override fun onLoadingStarted(adView: PhNativeAdView) {
            Timber.d("[NativeAdManager] onLoadingStarted")
            // The timestamp is taken before the caller is notified, so time spent in caller
            // callbacks counts toward the measured duration.
            nativeAdStartLoadingTime = System.currentTimeMillis()
            AdsLoadingPerformance.getInstance().onStartNativeAdLoading()
            callbacks?.onLoadingStarted(adView)
            adView.loadingDecorator?.onLoadingStarted()
        }
    }

    fun onAdsProviderInitCompleted() {
        Timber.d("[NativeAdManager] onAdsProviderInitCompleted")
    }

    /**
     * Views already created keep their decoration. Only later loads and view creation use the
     * rebuilt providers.
     */
    fun onConfigurationUpdated() {
        Timber.d("[NativeAdManager] onConfigurationUpdated")
        nativeAdProvider = nativeAdProviderFactory.createProvider(configuration)
        adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()
    }
}
