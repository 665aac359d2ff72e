/*
 * Decides whether interstitial ads may be loaded and shown, and hands the actual loading and
 * showing to a provider. The provider is built on the first configuration update and kept in a
 * CompletableDeferred. Until then, loads return quietly and show requests fail with
 * FullscreenAdNotReady. Two process-lifecycle observers track foreground state and the time of the
 * last hot start, and they reset session capping on each start. Those values feed the ordered
 * checks in startRequest. Load and show events come back through this manager's overrides, which
 * update capping, analytics, performance timing and the loading tracker; unrecoverable load errors
 * also let waitForInterstitial stop early.
 */
package com.telriro.ads.fullscreen.interstitial

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telriro.ads.AdType
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.PhAdError
import com.telriro.ads.fullscreen.FullscreenAdManager
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.performance.AdsLoadingPerformance
import com.telriro.premiumhelper.util.TimeCapping
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import timber.log.Timber

@Suppress("TooManyFunctions")
internal class InterstitialManager(
    phScope: CoroutineScope,
    application: Application,
    configuration: Configuration,
    preferences: Preferences,
    analytics: Analytics,
    private val interstitialsLoadingTracker: InterstitialsLoadingTracker
) : FullscreenAdManager(phScope, application, configuration, preferences, analytics), InterstitialsApi {
    companion object {
        const val INTERSTITIAL_DELAY_MILLIS = 1_000L
    }

    /**
     * Built lazily, so configuration and preferences are read on first use. The interval is a
     * lambda, so each check reads the current remote seconds value. The starting timestamp is read
     * from preferences only once, and onAdClosed writes it for GLOBAL capping, so a new process
     * starts capped from the last close.
     */
    private val interstitialCapping by lazy {
        TimeCapping.ofSeconds(
            { configuration.get(BuildConfig.PH_INTERSTITIAL_CAPPING_SECONDS).toLong() },
            preferences.get("interstitial_capping_timestamp", 0L),
            false
        )
    }

    private val logPrefix = "[InterstitialManager]"

    /**
     * Stays null until the second onStart. startRequest treats null as Long.MAX_VALUE elapsed, so
     * the background threshold never blocks before any hot start has happened.
     */
    private var lastHotStartTime: Long? = null
    /**
     * Null means no lifecycle event has been seen yet. startRequest refuses unless this is exactly
     * true, so null counts the same as background.
     */
    private var isAppInForeground: Boolean? = null

    override val adType: AdType = AdType.INTERSTITIAL

    private val interstitialAdUnitId: String
        get() = adUnitIdProvider.interstitialADUnit

    private val interstitialProviderFactory = InterstitialProviderFactory(phScope, analytics)
    /**
     * Completed in onConfigurationUpdated. CompletableDeferred.complete ignores every call after
     * the first, so the provider from the first configuration update stays for the manager's
     * lifetime.
     */
    private val interstitialProviderDeferred = CompletableDeferred<InterstitialProvider<*>>()

    /**
     * Non-suspending read of the deferred, giving null until the first configuration update has
     * completed it.
     */
    private val interstitialProvider: InterstitialProvider<*>?
        get() = if (interstitialProviderDeferred.isCompleted) {
            interstitialProviderDeferred.getCompleted()
        } else null

    /**
     * Set to true by onLoadingFailed when the cause is unrecoverable, and cleared at the start of
     * each waitForInterstitial call.
     */
    private val shouldGiveUpWaiting = MutableStateFlow(false)

    init {
        listenForHotStartTime()
        registerProcessLifecycleCallbacks()
    }

    private fun listenForHotStartTime() {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The first onStart only marks the app as foreground. Each later onStart follows
                // an onStop, so it is a return from background and records the time. For example,
                // launch, background, then foreground at time T sets lastHotStartTime = T.
                val lastInForeground = isAppInForeground
                isAppInForeground = true
                if (lastInForeground != null) {
                    lastHotStartTime = System.currentTimeMillis()
                    Timber.d("$tag lastHotStartTime = $lastHotStartTime")
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                isAppInForeground = false
            }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun registerProcessLifecycleCallbacks() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onStart(owner: LifecycleOwner) {
                // On every process start, the capping type is re-read. When it is SESSION and
                // preferences do not ask to ignore this start, capping is reset so the new session
                // can show an ad at once.
                val cappingTypeEntry = BuildConfig.PH_INTERSTITIAL_CAPPING_TYPE
                val cappingTypeValue =
                    configuration.get(cappingTypeEntry.key, cappingTypeEntry.default) as String
                // Falls back to the entry's default when the remote value is not a known capping type
                val interstitialCappingType = try {
                    // The remote string is matched case-insensitively, for example "session"
                    // becomes SESSION. An unknown string throws IllegalArgumentException and falls
                    // to the entry's default.
                    Configuration.CappingType.valueOf(cappingTypeValue.uppercase(Locale.ROOT))
                } catch (_: IllegalArgumentException) {
                    Timber.e(
                        "Invalid remote value for for '${cappingTypeEntry.key.javaClass.simpleName}': " +
                            "$cappingTypeValue. Returning key's default value."
                    )
                    Configuration.CappingType.valueOf((cappingTypeEntry.default as String).uppercase(Locale.ROOT))
                }
                if (interstitialCappingType == Configuration.CappingType.SESSION &&
                    !preferences.isNextAppStartIgnored
                ) {
                    interstitialCapping.reset()
                }
            }
        })
    }

    /**
     * Forwards each event first to this manager's hook and then to the caller. Because of that
     * order, capping is updated in onAdClosed before the caller's onClosed runs.
     * ignoreCappingCheck and showAdDelayMillis are copied from the caller's callback.
     */
    private fun wrapCallback(activity: Activity, requestCallback: FullscreenAdRequestCallback) =
        object : FullscreenAdRequestCallback(
            ignoreCappingCheck = requestCallback.ignoreCappingCheck,
            requestCallback.showAdDelayMillis
        ) {
            override fun onClick() {
                this@InterstitialManager.onAdClicked()
                requestCallback.onClick()
            }

            override fun onClosed() {
                this@InterstitialManager.onAdClosed()
                requestCallback.onClosed()
            }

            override fun onError(error: PhAdError) {
                this@InterstitialManager.onAdError(activity, error)
                requestCallback.onError(error)
            }

            override fun onImpression() {
                this@InterstitialManager.onAdImpression()
                requestCallback.onImpression()
            }

            override fun onStartShow() {
                this@InterstitialManager.onAdShowStarted()
                requestCallback.onStartShow()
            }
        }

    /**
     * Checks run in a fixed order. The first one that fails reports its own error to the callback
     * and returns false, and only a request that passes them all reaches the base class.
     */
    override fun startRequest(requestCallback: FullscreenAdRequestCallback): Boolean {
        if (!configuration.isAdAllowed(AdType.INTERSTITIAL)) {
            Timber.w("$tag Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            requestCallback.onError(PhAdError.ForbiddenByConfiguration)
            return false
        }
        // With fraud prevention on, a request is refused unless an ad is already loaded, so no
        // load starts on demand at show time.
        if (configuration.get(BuildConfig.PH_PREVENT_AD_FRAUD) && !isInterstitialLoaded()) {
            Timber.w("$tag Ad forbidden by AD Fraud")
            requestCallback.onError(PhAdError.ForbiddenByAdFraud)
            return false
        }
        // ignoreCappingCheck skips only the time-capping check; every other check still applies.
        if (!requestCallback.ignoreCappingCheck && !interstitialCapping.check()) {
            Timber.w("$tag Skip Ad. Capping time not passed. Remaining time=${interstitialCapping.timeToNext()}")
            requestCallback.onError(PhAdError.NoCappingTimePassed)
            return false
        }
        if (isAppInForeground != true) {
            Timber.w("$tag Skip Ad. App is in background")
            requestCallback.onError(PhAdError.AppIsInBackground)
            return false
        }
        val backgroundInterstitialThreshold = configuration.get(BuildConfig.PH_BACKGROUND_INTERSTITIAL_THRESHOLD)
        val hotStart = lastHotStartTime?.let { lastHotStartTime ->
            System.currentTimeMillis() - lastHotStartTime
        } ?: Long.MAX_VALUE
        // Example: with a threshold of 3000 ms and a hot start 2000 ms ago, 2000 <= 3000, so the
        // ad is skipped. Before any hot start, MAX_VALUE always passes.
        if (hotStart <= backgroundInterstitialThreshold) {
            Timber.w("$tag Skip Ad. Background threshold time not passed")
            requestCallback.onError(PhAdError.NoBackgroundThresholdTimePassed)
            return false
        }
        return super.startRequest(requestCallback)
    }

    /**
     * A narrower test than startRequest: it looks only at an active purchase, a loaded ad and
     * capping. It skips the configuration, foreground and hot-start threshold checks.
     */
    override fun canShowInterstitial(): Boolean {
        return !preferences.hasActivePurchase() &&
                isInterstitialLoaded() &&
                interstitialCapping.check()
    }

    override val tag: String = logPrefix

    /**
     * Returns false while the provider has not been created yet.
     */
    override fun isInterstitialLoaded(): Boolean {
        return interstitialProvider?.isFullscreenAdLoaded ?: false
    }

    override fun onAdClosed() {
        super.onAdClosed()

        // The capping window restarts after every closed ad, whatever the capping type.
        interstitialCapping.update()

        val cappingTypeEntry = BuildConfig.PH_INTERSTITIAL_CAPPING_TYPE
        val cappingTypeValue =
            configuration.get(cappingTypeEntry.key, cappingTypeEntry.default) as String
        // Falls back to the entry's default when the remote value is not a known capping type
        val interstitialCappingType = try {
            Configuration.CappingType.valueOf(cappingTypeValue.uppercase(Locale.ROOT))
        } catch (_: IllegalArgumentException) {
            Timber.e(
                "Invalid remote value for for '${cappingTypeEntry.key.javaClass.simpleName}': " +
                    "$cappingTypeValue. Returning key's default value."
            )
            Configuration.CappingType.valueOf((cappingTypeEntry.default as String).uppercase(Locale.ROOT))
        }

        // Only GLOBAL capping persists the close time, which the lazy capping reads in the next
        // process. SESSION capping is instead cleared by the onStart observer.
        if (interstitialCappingType == Configuration.CappingType.GLOBAL) {
            preferences.set("interstitial_capping_timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Each early return is silent for callers. The configuration may forbid interstitials, the
     * provider may not exist yet, or the unit id may be blank, which is only reported. The
     * provider gets this manager as its loading callback, so the onLoading* overrides below
     * receive the results.
     */
    override suspend fun loadFullScreenAd(activity: Activity) {
        if (!configuration.isAdAllowed(AdType.INTERSTITIAL)) {
            Timber.w("$tag Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            return
        }

        if (interstitialProvider == null) {
            Timber.w("$tag loadFullScreenAd: provider is null, config not ready yet")
            return
        }

        val adUnitId = interstitialAdUnitId

        if (adUnitId.isBlank()) {
            PhAdError.EmptyAdUnitId.report(tag, adType)
            return
        }
        interstitialProvider?.loadFullscreenAd(activity, adUnitId, this@InterstitialManager)
    }

    override fun onAdImpression() {
        super.onAdImpression()

        PremiumHelper.getInstance().analytics.onInterstitialImpression()
    }

    override fun onLoadingResult(isSuccess: Boolean) {
        // startLoadingTime comes from the base class, so this is the elapsed milliseconds of the
        // load that just finished.
        val loadingTime = System.currentTimeMillis() - startLoadingTime
        Timber.d("$tag onLoadingFinished:time=$loadingTime")
        AdsLoadingPerformance.getInstance().onEndInterstitialLoading(loadingTime)
        interstitialsLoadingTracker.onLoadingFinished(isSuccess)
    }

    override fun onAdShowStarted() {
        super.onAdShowStarted()
        PremiumHelper.getInstance().analytics.onInterstitialShown()
    }

    override fun onConfigurationUpdated() {
        // The provider is created before super runs, so base-class work triggered by the update
        // can already use it. Later updates create a provider that complete discards.
        interstitialProviderDeferred.complete(
            interstitialProviderFactory.createProvider(configuration = configuration)
        )
        super.onConfigurationUpdated()
    }

    override fun onLoadingCompleted() {
        super.onLoadingCompleted()

        PremiumHelper.getInstance().analytics.onInterstitialLoaded()
    }

    override fun onLoadingFailed(activity: Activity, error: PhAdError.LoadAdError) {
        // The tracker is told before the base class handles the failure.
        interstitialsLoadingTracker.onLoadingFailed(error)
        
        super.onLoadingFailed(activity, error)

        // When the cause is unrecoverable, setting the flag ends any waitForInterstitial call made
        // with giveUpOnError = true, which then returns false.
        if (error.cause?.isUnrecoverable() == true) {
            Timber.w("$tag Unrecoverable error detected: ${error.cause}")
            shouldGiveUpWaiting.value = true
        }

        val cause = error.cause
        // Only NoFill and the three network errors are reported to the first-interstitial
        // analytics; any other cause is ignored.
        when (cause) {
            PhAdError.NoFill -> analytics.onFirstInterstitialNoFill()
            PhAdError.NetworkError,
            PhAdError.NoNetwork,
            PhAdError.NetworkTimeout -> analytics.onFirstInterstitialNetworkError()
            else -> Unit
        }
    }

    override fun onLoadingStarted() {
        super.onLoadingStarted()

        AdsLoadingPerformance.getInstance().onStartInterstitialLoading()
        interstitialsLoadingTracker.onLoadingStarted()
    }

    /**
     * The tracker records the reset as a cancellation, then any loaded ad is dropped and the base
     * class starts a fresh pre-cache.
     */
    override fun resetInterstitials() {
        Timber.d("$tag resetInterstitials")
        interstitialsLoadingTracker.onCancelledByReset()
        interstitialProvider?.clearFullscreenAd()
        preCacheAd()
    }

    override fun showInterstitialAd(activity: Activity, requestCallback: FullscreenAdRequestCallback) {
        Timber.d("$tag showInterstitialAd")
        // When startRequest returns false, it has already called onError, so nothing more happens
        // here.
        if (startRequest(requestCallback)) {
            val provider = interstitialProvider
            if (provider == null) {
                Timber.w("$tag showInterstitialAd: provider is null")
                requestCallback.onError(PhAdError.FullscreenAdNotReady)
                return
            }
            val adUnitId = interstitialAdUnitId
            if (adUnitId.isBlank()) {
                PhAdError.EmptyAdUnitId.report(tag, adType)
                requestCallback.onError(PhAdError.EmptyAdUnitId)
                return
            }
            // The caller's callback is wrapped so this manager's hooks run on each show event,
            // while this manager also receives the loading events.
            provider.showFullscreenAd(
                activity = activity,
                adUnitId = adUnitId,
                loadingCallback = this@InterstitialManager,
                requestCallback = wrapCallback(activity, requestCallback)
            )
        }
    }

    /**
     * Waits for an interstitial ad to become available or times out.
     * This method suspends until either:
     * - An interstitial is successfully loaded and ready to show
     * - The timeout is reached
     * - Unrecoverable loading error occurs (if giveUpOnError is true)
     *
     * Waits for the ad provider to be initialized, then uses readyFullscreenAdFlow.filterNotNull() to wait
     * for a ready ad, and shouldGiveUpWaiting StateFlow to exit early on unrecoverable errors.
     *
     * @param timeout Maximum time to wait in milliseconds
     * @param giveUpOnError If true, returns false as soon as shouldGiveUpWaiting becomes true.
     *                      If false, keeps waiting for a ready ad until the timeout.
     * @return true if interstitial ad became ready, false otherwise (timeout or error)
     */
    suspend fun waitForInterstitial(timeout: Long, giveUpOnError: Boolean = false): Boolean {
        // Clearing the flag keeps an unrecoverable error from an earlier load from ending this
        // wait at once.
        shouldGiveUpWaiting.value = false
        return try {
            withTimeout(timeout) {
                Timber.d("$tag waitForInterstitial started, timeout=${timeout}ms, giveUpOnError=$giveUpOnError")
                // Waiting for the provider counts against the same timeout as waiting for the ad.
                val provider = interstitialProviderDeferred.await()
                // Resolves on the first non-null value of the provider's ready flow, mapped to
                // true.
                val readySignal = provider.readyFullscreenAdFlow.filterNotNull().map { true }
                // Emits false only once the flag is true. If the flag is already true when
                // collection starts, it emits immediately.
                val stopSignal = shouldGiveUpWaiting.filter { it }.map { false }

                if (!giveUpOnError) {
                    readySignal.first()
                } else {
                    // Whichever signal comes first decides the result: true for a ready ad, false
                    // for giving up.
                    merge(readySignal, stopSignal).first()
                }
            }.also {
                Timber.d("$tag waitForInterstitial finished before timeout")
            }
        } catch (_: TimeoutCancellationException) {
            Timber.w("$tag waitForInterstitial timeout exceeded (${timeout}ms)")
            false
        } catch (e: CancellationException) {
            // Coroutine was cancelled externally - re-throw to properly propagate cancellation
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and treated the same as no ad becoming ready.
            Timber.e(e, "$tag waitForInterstitial error")
            false
        }
    }
}
