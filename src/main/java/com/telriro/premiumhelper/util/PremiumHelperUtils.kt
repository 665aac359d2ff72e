/*
 * Holds small shared helpers: an install-versus-update check and the two ways the library reports
 * errors.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import com.telriro.premiumhelper.PremiumHelper
import timber.log.Timber

object PremiumHelperUtils {

    /**
     * True when this install is an update of an earlier one: the package was last updated after it
     * was first installed.
     */
    fun isInstalledFromUpdate(context: Context): Boolean {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // On a fresh install both times are the same, so this gives false. Any later update gives
        // true.
        return info.firstInstallTime != info.lastUpdateTime
    }
}

/**
 * Logs an exception that the caller has dealt with.
 */
fun handleException(e: Exception) {
    Timber.e(e)
}

/**
 * A fault of the app's set-up: it stops a debug build and is only logged in a release one.
 */
internal fun errorOrCrash(message: String) {
    if (PremiumHelper.getInstance().isDebugMode) {
        // In debug mode this throws, so the message below is logged only in a release build.
        throw IllegalStateException(message)
    }
    Timber.e(message)
}
