/*
 * Inflates native ad layouts and loads AdMob native ads into them, reporting results through
 * callbacks, a coroutine, or both. Both view factories yield a PhNativeAdView, and both load entry
 * points funnel into loadNativeAdInternal. That method builds an AdLoader whose success handler
 * wraps the ad, hooks paid-impression analytics, fills the view and only then notifies. The view
 * passed in must already be inflated from a layout holding a NativeAdView with id
 * native_ad_content, since populateAdmobNativeView looks it up directly.
 */
package com.telriro.ads.native_ad.admob

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.telriro.ads.AdType
import com.telriro.ads.PaidImpressionData
import com.telriro.ads.PhAdError
import com.telriro.ads.native_ad.NativeAdCallbacks
import com.telriro.ads.native_ad.NativeAdProvider
import com.telriro.ads.native_ad.NativeAdViewType
import com.telriro.ads.native_ad.PhNativeAd
import com.telriro.ads.native_ad.PhNativeAdView
import com.telriro.ads.native_ad.PhNativeAdViewBinder
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.R
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AdMobNativeAdProvider(
    phScope: CoroutineScope,
    private val applicationContext: Context,
    private val analytics: Analytics
) : NativeAdProvider(phScope) {

    override fun createNativeAdView(viewType: NativeAdViewType): PhNativeAdView {
        val inflater = LayoutInflater.from(applicationContext)

        // The when is used as an expression, so it must cover every NativeAdViewType value, and
        // each value maps to one built-in layout.
        val adViewLayoutId = when (viewType) {
            NativeAdViewType.SMALL -> R.layout.ph_small_native_ad_layout
            NativeAdViewType.MEDIUM -> R.layout.ph_medium_native_ad_layout
        }
        // Inflated with no parent, so the root's XML layout params take effect only once a caller
        // adds the view to a container.
        val adContentView: View = inflater.inflate(adViewLayoutId, null)
        // The binder repeats the same layout id and maps each asset to the built-in layouts' fixed
        // view ids; populateAdmobNativeView later finds assets through these ids.
        val viewBinder = PhNativeAdViewBinder.Builder(applicationContext)
            .setLayoutResourceId(adViewLayoutId)
            .setTitleTextViewId(R.id.primary)
            .setBodyTextViewId(R.id.secondary)
            .setIconImageViewId(R.id.icon)
            .setMediaViewId(R.id.media_view)
            .setRatingBarViewId(R.id.rating_bar)
            .setCallToActionButtonId(R.id.cta)
            .build()

        return PhNativeAdView(adContentView, viewBinder)
    }

    override fun createNativeAdView(binder: PhNativeAdViewBinder): PhNativeAdView {
        val inflater = LayoutInflater.from(applicationContext)

        // Layout and asset ids both come from the caller's binder here, yet that layout must still
        // contain native_ad_content for population to work.
        val contentView: View = inflater.inflate(binder.layoutResourceId, null)
        return PhNativeAdView(contentView, binder)
    }

    override fun loadNativeAd(
        adUnitId: String,
        adView: PhNativeAdView,
        nativeAdsCallbacks: NativeAdCallbacks
    ) {
        // With no continuation, results reach the caller only through nativeAdsCallbacks.
        loadNativeAdInternal(adUnitId, adView, continuation = null, nativeAdsCallbacks)
    }

    override suspend fun loadNativeAdSuspend(
        adUnitId: String,
        adView: PhNativeAdView,
        nativeAdsCallbacks: NativeAdCallbacks?
    ): PhNativeAd {
        // Suspends until the AdLoader either delivers an ad (resume) or fails
        // (resumeWithException); any callbacks passed in fire as well.
        return suspendCancellableCoroutine { continuation ->
            loadNativeAdInternal(adUnitId, adView, continuation, nativeAdsCallbacks)
        }
    }

    private fun loadNativeAdInternal(
        adUnitId: String,
        nativeAdView: PhNativeAdView,
        continuation: CancellableContinuation<PhNativeAd>?,
        nativeAdsCallbacks: NativeAdCallbacks?
    ) {
        val adLoader = AdLoader.Builder(applicationContext, adUnitId)
            .forNativeAd { nativeAd ->
                Timber.d("[NativeAdManager] AdMob onAdLoaded")

                // The wrapper reuses the same PhNativeAdView, so the ad handed to callers carries
                // the view that is filled in just below.
                val phNativeAd = AdMobNativeAd(nativeAdView, nativeAd)
                // Each paid event is reported with the ad unit, the NATIVE type, the value and the
                // mediation adapter class name when response info exists.
                nativeAd.setOnPaidEventListener { adValue ->
                    analytics.onPaidImpression(
                        PaidImpressionData.fromAdMob(
                            adUnitId,
                            AdType.NATIVE,
                            adValue,
                            nativeAd.responseInfo?.mediationAdapterClassName
                        )
                    )
                }

                // Views are filled before any notification, so onLoadingCompleted and the resumed
                // coroutine both see a populated view.
                populateAdmobNativeView(nativeAdView.view, nativeAdView.viewBinder, nativeAd)

                nativeAdsCallbacks?.onLoadingCompleted(phNativeAd)
                continuation?.resume(phNativeAd)
            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    Timber.d("[NativeAdManager] AdMob onAdClicked")
                    nativeAdsCallbacks?.onAdClicked()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.e("[NativeAdManager] AdMob native ad loading failed. Error - ${adError.message}")

                    nativeAdsCallbacks?.onLoadingFailed(
                        nativeAdView,
                        PhAdError.LoadAdError(adError.message))

                    // Suspending callers get only the error message inside a RuntimeException; the
                    // AdMob error code is not carried over.
                    continuation?.resumeWithException(RuntimeException(adError.message))
                }

                override fun onAdImpression() {
                    Timber.d("[NativeAdManager] AdMob onAdImpression")

                    nativeAdsCallbacks?.onAdImpression()
                }
            })
            .build()

        Timber.d("[NativeAdManager] AdMob start ad loading. AdUnitId=$adUnitId")
        // onLoadingStarted fires before loadAd, so callers see the start before any load result.
        nativeAdsCallbacks?.onLoadingStarted(nativeAdView)
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun populateAdmobNativeView(
        adView: View,
        phNativeAdViewBinder: PhNativeAdViewBinder,
        nativeAd: NativeAd
    ) {
        // The declared type is non-null, so a layout without native_ad_content fails at this
        // assignment.
        val adContent: NativeAdView = adView.findViewById(R.id.native_ad_content)

        // Set other ad assets.
        adContent
            .findViewById<TextView?>(phNativeAdViewBinder.titleTextViewId)
            ?.let { headline ->
                headline.text = nativeAd.headline
                // Registering the asset view on the NativeAdView lets the SDK attribute clicks and
                // impressions to it.
                adContent.headlineView = headline
            }

        adContent
            .findViewById<TextView?>(phNativeAdViewBinder.bodyTextViewId)
            ?.let { body ->
                body.text = nativeAd.body
                adContent.bodyView = body
            }

        adContent
            .findViewById<RatingBar?>(phNativeAdViewBinder.ratingBarId)
            ?.apply {
                // A null starRating becomes 0 and hides the bar; a rating of 4.5 shows the bar
                // with 4.5 stars.
                val rating = nativeAd.starRating?.toFloat() ?: 0.0f
                if (rating > 0.0f) {
                    visibility = View.VISIBLE
                    this.rating = rating
                    adContent.starRatingView = this
                } else {
                    visibility = View.GONE
                }
            }

        // Runs only when the ad has an icon. The icon view is looked up as non-null, so the
        // binder's icon id must exist whenever an icon arrives. Without an icon, the view keeps
        // its layout visibility.
        nativeAd.icon?.let { icon ->
            adContent.iconView = adContent
                .findViewById<ImageView>(phNativeAdViewBinder.iconImageViewId)
                .apply {
                    visibility = View.VISIBLE
                    setImageDrawable(icon.drawable)
                }
        }

        // The media view is shown only when the ad provides mediaContent; otherwise it is
        // collapsed with GONE.
        adContent.findViewById<MediaView?>(phNativeAdViewBinder.mediaViewId)?.let { mediaView ->
            if (nativeAd.mediaContent != null) {
                mediaView.visibility = View.VISIBLE
                mediaView.mediaContent = nativeAd.mediaContent
                adContent.mediaView = mediaView
            } else {
                mediaView.visibility = View.GONE
            }
        }

        // As with media, the button is shown and registered only when callToAction text exists.
        adContent.findViewById<Button?>(phNativeAdViewBinder.callToActionButtonId)?.let { callToActionButton ->
            if (nativeAd.callToAction != null) {
                callToActionButton.visibility = View.VISIBLE
                callToActionButton.text = nativeAd.callToAction
                adContent.callToActionView = callToActionButton
            } else {
                callToActionButton.visibility = View.GONE
            }
        }

        // Binding comes last, after every asset view above has been registered.
        adContent.setNativeAd(nativeAd)
    }
}
