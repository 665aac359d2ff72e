package com.telriro.ads.fullscreen

import android.app.Activity
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PhAdError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Base class for fullscreen ad providers.
 *
 * This abstract class implements the common logic shared between fullscreen ad providers,
 * including loading state management, cache management, and error handling.
 *
 * @param AdType The type of ad
 * @param RC The type of fullscreen ad request callback
 */
abstract class FullscreenAdProvider<AdType, RC : FullscreenAdRequestCallback>(
    protected val phScope: CoroutineScope
) {
    /**
     * Kept so that clearFullscreenAd or a new load can cancel the load started by startAdLoad.
     */
    private var loadingJob: Job? = null

    /**
     * Null means no ad is cached; waitForFullscreenAd and isFullscreenAdLoaded both read this.
     */
    internal val readyFullscreenAdFlow = MutableStateFlow<AdType?>(null)
    private val isLoading = AtomicBoolean(false)

    /**
     * Log tag for debugging purposes.
     */
    protected abstract val logTag: String

    private val isFullscreenAdLoading: Boolean
        get() = isLoading.get()

    internal val isFullscreenAdLoaded: Boolean
        get() = readyFullscreenAdFlow.value != null

    /**
     * Clears the current fullscreen ad from cache, resets loading state and cancels loading.
     */
    fun clearFullscreenAd() {
        // Resets both the cache and the loading flag, so the next loadFullscreenAd call starts a
        // fresh load.
        readyFullscreenAdFlow.value = null
        isLoading.set(false)
        loadingJob?.cancel()
        loadingJob = null
    }

    /**
     * Handles the ad loaded event: resets the loading state and caches the ad.
     *
     * @param inter The loaded fullscreen ad
     */
    fun onAdLoaded(inter: AdType?) {
        // The loading flag is cleared before the ad is published, so a waiter resumed by the flow
        // already sees loading as finished.
        isLoading.set(false)
        readyFullscreenAdFlow.value = inter
    }

    /**
     * Marks that ad loading has started.
     */
    protected fun markLoadingStarted() {
        isLoading.set(true)
    }

    /**
     * Starts the actual ad loading process.
     * Subclasses must implement this to perform the specific ad loading logic.
     *
     * @param activity The activity context
     * @param adUnitId The ad unit ID
     * @param loadingCallback Callback for loading errors
     * @return Job that can be used to cancel the loading
     */
    protected abstract suspend fun startAdLoad(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ): Job

    /**
     * Loads a fullscreen ad for the given ad unit.
     *
     * @param activity The activity context
     * @param adUnitId The ad unit ID
     * @param loadingCallback Callback for loading process
     */
    suspend fun loadFullscreenAd(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback
    ) {
        Timber.d("$logTag loadFullscreenAd:adUnitId=$adUnitId")

        // A cached ad is reused as is; no new load starts while one is held.
        if (isFullscreenAdLoaded) {
            Timber.d("$logTag FullscreenAd already loaded. Take it from cache")
            return
        }

        // The flag is set by subclasses through markLoadingStarted, so this only skips loads that
        // a subclass has marked as started.
        if (isFullscreenAdLoading) {
            Timber.d("$logTag FullscreenAd loading in progress")
            return
        }

        // Cancel the previous loading job before starting a new one
        loadingJob?.cancel()
        loadingJob = startAdLoad(activity, adUnitId, loadingCallback)
    }

    /**
     * Shows a fullscreen ad for the given ad unit.
     *
     * This method:
     * 1. Loads the ad if not already loaded
     * 2. Waits for the ad to be ready
     * 3. Clears the ad from cache immediately after retrieving it
     * 4. Shows the ad after a configured delay
     *
     * Note: The cache is cleared immediately after the ad is retrieved, before showing it.
     * This ensures that consecutive calls to showFullscreenAd() won't show the same ad.
     *
     * @param activity The activity context
     * @param adUnitId The ad unit ID
     * @param loadingCallback Callback for loading process
     * @param requestCallback Callback for ad show events
     */
    fun showFullscreenAd(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdLoadingCallback,
        requestCallback: RC
    ) {
        phScope.launch {
            try {
                loadFullscreenAd(activity, adUnitId, loadingCallback)
                // Uses the default timeout of Long.MAX_VALUE, so this waits until an ad arrives or
                // the coroutine is cancelled.
                val inter = waitForFullscreenAd()
                // Clear cache immediately after retrieving the ad to prevent showing the same ad twice.
                clearFullscreenAd()

                if (inter == null) {
                    requestCallback.onError(PhAdError.FullscreenAdNotReady)
                    return@launch
                }

                delay(requestCallback.showAdDelayMillis)
                showFullscreenAdInternal(activity, inter, requestCallback)
            } catch (e: Exception) {
                // Failures from loading, the delay or showing are all reported through onError
                // instead of escaping phScope.
                requestCallback.onError(PhAdError.fromThrowable(e))
            }
        }
    }

    /**
     * Internal method to show the fullscreen ad.
     * Subclasses must implement this to perform the specific show logic.
     *
     * @param activity The activity context
     * @param interstitial The loaded fullscreen ad
     * @param requestCallback Callback for ad show events
     */
    protected abstract fun showFullscreenAdInternal(
        activity: Activity,
        interstitial: AdType,
        requestCallback: RC
    )

    /**
     * Waits for the fullscreen ad to be loaded up to the requested timeout.
     * Returns null if timeout is reached or waiting fails.
     *
     * @param timeout Maximum time to wait in milliseconds
     * @return The loaded fullscreen ad, or null if timeout reached
     */
    internal suspend fun waitForFullscreenAd(timeout: Long = Long.MAX_VALUE): AdType? {
        return try {
            withTimeout(timeout) {
                // Suspends until a non-null ad is published through onAdLoaded, so a cleared or
                // null value keeps the caller waiting rather than returning.
                readyFullscreenAdFlow.first { it != null }
            }
        } catch (e: Exception) {
            // Any failure while waiting, including the timeout thrown by withTimeout, is turned
            // into null.
            null
        }
    }
}
