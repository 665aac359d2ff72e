/*
 * Keeps one fullscreen ad preloaded and admits show requests one at a time. Lifecycle callbacks
 * track the resumed activity, and preCacheAd later hands that activity to the subclass's
 * loadFullScreenAd. The subclass then reports back through onLoadingStarted, onLoadingCompleted or
 * onLoadingFailed. A failed load, or the lack of a visible activity, schedules another attempt
 * with exponential backoff, while a success resets the count. startRequest holds a single pending
 * request, which a close or a show error clears before the next ad is preloaded.
 */
package com.telriro.ads.fullscreen

import android.app.Activity
import android.app.Application
import com.telriro.ads.AdType
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PhAdError
import com.telriro.ads.ad_unit_provider.AdUnitIdProvider
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.utils.AdsErrorReporter
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.pow

internal abstract class FullscreenAdManager(
    protected val phScope: CoroutineScope,
    private val application: Application,
    protected val configuration: Configuration,
    protected val preferences: Preferences,
    protected val analytics: Analytics,
) : FullscreenAdLoadingCallback {

    /**
     * Built once from the configuration, so onConfigurationUpdated can create a fresh provider
     * from it without a new factory.
     */
    private val adUnitIdProviderFactory = AdUnitIdProviderFactory(configuration)

    /**
     * Currently resumed activity.
     */
    private var currentVisibleActivity: Activity? = null

    private var requestCallback: FullscreenAdRequestCallback? = null

    /**
     * Counts consecutive failed or skipped load attempts and is the backoff exponent; a completed
     * load and a configuration update reset it to zero.
     */
    private var loadingAttemptsCount = 0

    protected var adUnitIdProvider: AdUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()
        private set

    /**
     * Set in onLoadingStarted so subclasses can measure how long a load took.
     */
    protected var startLoadingTime: Long = 0
        private set

    protected abstract val tag: String

    protected abstract val adType: AdType

    init {
        // Registering at construction means preCacheAd sees null only until the first activity
        // resumes after this point.
        listenForVisibleActivity()
    }

    /**
     * Observes the activity's resume and pause callbacks.
     * Tracks the last resumed [Activity] in the [currentVisibleActivity] field.
     */
    private fun listenForVisibleActivity() {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {

            override fun onActivityResumed(activity: Activity) {
                if (activity != currentVisibleActivity) {
                    currentVisibleActivity = activity
                }
            }

            override fun onActivityPaused(activity: Activity) {
                phScope.launch {
                    // Clear only if no other activity has been resumed in the meantime
                    delay(100)
                    if (currentVisibleActivity == activity) {
                        currentVisibleActivity = null
                    }
                }
            }
        })
    }

    protected open fun onAdClicked() {
        Timber.d("$tag onClick")
        analytics.onAdClick(adType)
    }

    protected open fun onAdImpression() {
        Timber.d("$tag onImpression")
    }

    protected open fun onAdClosed() {
        Timber.d("$tag onClosed")
        onFullscreenAdEnded()
    }

    protected open fun onAdShowStarted() {
        Timber.d("$tag onStartShow")
        analytics.onAdShown(adType)
    }

    /**
     * Show errors end the request like a close, so a new request is allowed and the next ad is
     * preloaded, and are also reported asynchronously.
     */
    protected open fun onAdError(activity: Activity, error: PhAdError) {
        Timber.e("$tag onError: error=$error")
        onFullscreenAdEnded()
        AdsErrorReporter.reportAdErrorAsync(
            activity, adType.toString().lowercase(), error.message
        )
    }

    private fun onFullscreenAdEnded() {
        // Clearing this frees startRequest to accept the next request.
        requestCallback = null

        // Load a new ad
        preCacheAd()
    }

    internal open fun onAdsProviderInitCompleted() {
        Timber.d("$tag onAdsProviderInitCompleted")
        preCacheAd()
    }

    /**
     * Does not preload by itself; the new provider takes effect on the next load attempt.
     */
    internal open fun onConfigurationUpdated() {
        Timber.d("$tag onConfigurationReady")
        adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider()
        loadingAttemptsCount = 0
    }

    abstract suspend fun loadFullScreenAd(activity: Activity)

    override fun onLoadingCompleted() {
        onLoadingResult(true)

        // Reset after onLoadingResult, so a later failure starts the backoff again at 2000 ms.
        loadingAttemptsCount = 0
    }

    override fun onLoadingFailed(activity: Activity, error: PhAdError.LoadAdError) {
        onLoadingResult(false)

        AdsErrorReporter.reportAdErrorAsync(activity, adType.toString().lowercase(), error.message)

        // A request in progress keeps its place: its show still waits for the ad that a retry loads.
        retryPrecacheWithDelay()
    }

    override fun onLoadingStarted() {
        Timber.d("$tag onLoadingStarted")
        startLoadingTime = System.currentTimeMillis()
    }

    private fun retryPrecacheWithDelay() {
        // Calculate delay to load ad using exponential backoff principle
        val delayMillis = LOADING_DELAY_FACTOR.pow(++loadingAttemptsCount).toLong() * INITIAL_LOADING_RETRY_DELAY

        preCacheAd(delayMillis)
    }

    protected open fun onLoadingResult(isSuccess: Boolean) {
        // Do nothing, override if necessary
    }

    /**
     * Returns true only when this request was stored; each rejection calls onError on the given
     * callback before returning false.
     */
    protected open fun startRequest(requestCallback: FullscreenAdRequestCallback): Boolean {
        if (preferences.hasActivePurchase()) {
            Timber.w("$tag User is Premium. Don't show ad for Premium users")
            requestCallback.onError(PhAdError.UserIsPremium)
            return false
        }

        // The check and the assignment sit in one lock, so two concurrent callers cannot both see
        // null and both claim the slot.
        synchronized(this) {
            if (this.requestCallback == null) {
                this.requestCallback = requestCallback
            } else {
                Timber.w("$tag Skip Ad. Previous request still in progress")
                requestCallback.onError(PhAdError.FullscreenAdAlreadyInProgress)
                return false
            }
        }
        return true
    }

    /**
     * The activity is read after the delay, so the load uses whichever activity is visible then.
     * If none is visible, the attempt counts toward the backoff like a failed load.
     */
    protected open fun preCacheAd(delay: Long = 0) {
        Timber.d("$tag preCacheAd: delay=$delay")
        phScope.launch {
            delay(delay)
            val activity = currentVisibleActivity
            if (activity != null) {
                loadFullScreenAd(activity)
            } else {
                Timber.w("$tag preCacheAd: <currentVisibleActivity> is null, load again with delay")
                retryPrecacheWithDelay()
            }
        }
    }

    companion object {
        private const val LOADING_DELAY_FACTOR = 2.0
        private const val INITIAL_LOADING_RETRY_DELAY = 1000L
    }

}
