/*
 * Gives every ad failure one closed type. Gate checks that stop a request early and fixed network
 * outcomes are singleton objects, while LoadAdError and ShowAdError carry free text from the ads
 * SDK. The providers' mapToPhAdError extensions turn SDK error codes into these objects, and a
 * load failure keeps that mapped reason as its cause beside the SDK message.
 */
package com.telriro.ads

import timber.log.Timber

/**
 * Why an ad was not loaded or shown. The messages go to logs, error reports and the callers'
 * onError.
 */
sealed class PhAdError(open val message: String) {
    data object UserIsPremium : PhAdError("User is premium")
    data object ForbiddenByConfiguration : PhAdError("Ad type is forbidden by configuration")
    data object ForbiddenByAdFraud : PhAdError("Ad is forbidden by ad fraud prevention")
    data object NoCappingTimePassed : PhAdError("Capping time has not passed")
    data object AppIsInBackground : PhAdError("App is in background")
    data object NoBackgroundThresholdTimePassed : PhAdError("Background threshold time has not passed")
    data object FullscreenAdAlreadyInProgress : PhAdError("Fullscreen ad is already in progress")
    data object FullscreenAdNotReady : PhAdError("Fullscreen ad is not ready")
    data object EmptyAdUnitId : PhAdError("Ad unit id is empty")
    data object InvalidRequest : PhAdError("Invalid ad request")
    data object NoFill : PhAdError("No fill")
    data object NetworkError : PhAdError("Network error")
    data object NoNetwork : PhAdError("No network")
    data object NetworkTimeout : PhAdError("Network timeout")
    /**
     * cause holds the mapped reason next to the SDK text, so a failed AdMob load with a no-fill
     * code becomes LoadAdError(sdkMessage, NoFill).
     */
    data class LoadAdError(override val message: String, val cause: PhAdError? = null) : PhAdError(message)
    data class ShowAdError(override val message: String) : PhAdError(message)

    /**
     * Waiting or retrying doesn't help: the request itself is wrong.
     */
    fun isUnrecoverable(): Boolean = this == InvalidRequest

    /**
     * Logs at error level as tag, ad type and message, for example "[BannerManager] BANNER: Ad
     * unit id is empty".
     */
    fun report(tag: String, adType: AdType) {
        Timber.e("$tag $adType: $message")
    }

    companion object {
        /**
         * Always yields a ShowAdError, even for a throwable raised while loading. A throwable
         * without a message falls back to its class name, so IllegalStateException() becomes
         * ShowAdError("IllegalStateException").
         */
        fun fromThrowable(e: Throwable): PhAdError = ShowAdError(e.message ?: e.javaClass.simpleName)
    }
}
