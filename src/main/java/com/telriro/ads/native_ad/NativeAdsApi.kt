/*
 * Offers native ads in three styles with the same inputs: suspend functions returning PhNativeAd,
 * RxJava Singles, and callback loads that return nothing. Each style accepts a built-in layout
 * type or a custom binder, optionally with a loading decoration, or an existing PhNativeAdView.
 */
package com.telriro.ads.native_ad

import io.reactivex.Single

interface NativeAdsApi {
    /**
     * Only builds the view, so it can go on screen first and be filled later through the overloads
     * that take a PhNativeAdView.
     */
    fun createNativeAdView(viewType: NativeAdViewType): PhNativeAdView

    fun createNativeAdView(viewBinder: PhNativeAdViewBinder): PhNativeAdView

    fun createNativeAdView(viewType: NativeAdViewType, decorationType: NativeAdLoadingDecorationType): PhNativeAdView

    fun createNativeAdView(binder: PhNativeAdViewBinder, decorationType: NativeAdLoadingDecorationType): PhNativeAdView

    suspend fun loadNativeAd(viewType: NativeAdViewType): PhNativeAd

    suspend fun loadNativeAd(viewBinder: PhNativeAdViewBinder): PhNativeAd

    suspend fun loadNativeAd(viewType: NativeAdViewType, decorationType: NativeAdLoadingDecorationType): PhNativeAd

    suspend fun loadNativeAd(binder: PhNativeAdViewBinder, decorationType: NativeAdLoadingDecorationType): PhNativeAd

    suspend fun loadNativeAd(phNativeAdView: PhNativeAdView): PhNativeAd

    fun loadNativeAdRx(viewType: NativeAdViewType): Single<PhNativeAd>

    fun loadNativeAdRx(viewBinder: PhNativeAdViewBinder): Single<PhNativeAd>

    fun loadNativeAdRx(viewType: NativeAdViewType, decorationType: NativeAdLoadingDecorationType): Single<PhNativeAd>

    fun loadNativeAdRx(binder: PhNativeAdViewBinder, decorationType: NativeAdLoadingDecorationType): Single<PhNativeAd>

    fun loadNativeAdRx(adView: PhNativeAdView): Single<PhNativeAd>

    /**
     * Callback loads report their outcome only through callbacks; NativeAdCallbackAdapter spares
     * writing every method.
     */
    fun loadNativeAd(viewType: NativeAdViewType, callbacks: NativeAdCallbacks)

    fun loadNativeAd(viewBinder: PhNativeAdViewBinder, callbacks: NativeAdCallbacks)

    fun loadNativeAd(viewType: NativeAdViewType, decorationType: NativeAdLoadingDecorationType, callbacks: NativeAdCallbacks)

    fun loadNativeAd(binder: PhNativeAdViewBinder, decorationType: NativeAdLoadingDecorationType, callbacks: NativeAdCallbacks)

    fun loadNativeAd(adView: PhNativeAdView, callbacks: NativeAdCallbacks)
}
