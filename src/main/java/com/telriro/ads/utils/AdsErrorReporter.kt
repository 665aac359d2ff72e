/*
 * Logs the error as a warning at once, then sends an ad_error event with the ad type and message
 * from a coroutine on the default dispatcher. A null message is sent as an empty string.
 */
package com.telriro.ads.utils

import android.content.Context
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sends an ad error to analytics off the caller's thread, so loading and showing never wait for it.
 */
object AdsErrorReporter {

    fun reportAdErrorAsync(context: Context, adType: String, message: String?) {
        Timber.w("[AdsErrorReporter] $adType: $message")
        GlobalScope.launch(Dispatchers.Default) {
            PremiumHelper.getInstance().analytics.sendEvent(
                "ad_error",
                mapOf("ad_type" to adType, "message" to message.orEmpty())
            )
        }
    }
}
