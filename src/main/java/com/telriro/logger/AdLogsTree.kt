/*
 * A Timber tree that copies ad manager log lines into the debug data logger, each with a colour
 * chosen from its priority; every other message is dropped.
 */
package com.telriro.logger

import android.graphics.Color
import android.util.Log
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataLogger
import timber.log.Timber

class AdLogsTree(private val debugDataLogger: DebugDataLogger) : Timber.Tree() {
    private val adPrefixes = listOf("[InterstitialManager]", "[RewardedManager]", "[NativeAdManager]", "[BannerManager]")

    private val tintColors = mapOf(
        Log.INFO to Color.YELLOW,
        Log.ERROR to Color.RED
    )

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Matches on the start of the message text, not on the tag.
        if (adPrefixes.any { message.startsWith(it) }) {
            val defaultColor = Color.WHITE
            // Info is yellow and error is red; any other priority, such as WARN, falls back to
            // white.
            val tintColor = tintColors.getOrDefault(priority, defaultColor)
            val formattedMessage = message
            debugDataLogger.addAdsLog(formattedMessage, tintColor)
        }
    }
}
