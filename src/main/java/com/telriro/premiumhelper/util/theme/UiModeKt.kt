/*
 * Decides whether the app shows light or dark UI: an explicit AppCompat default night mode wins,
 * and otherwise the configuration's night bits decide. Neither function returns UNKNOWN.
 */
@file:JvmName("UiModeKt")

package com.telriro.premiumhelper.util.theme

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

fun Context.getAppUiMode(): UiMode {
    return when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_YES -> UiMode.DARK
        AppCompatDelegate.MODE_NIGHT_NO -> UiMode.LIGHT
        else -> getSystemUiMode()
    }
}

fun Context.getSystemUiMode(): UiMode {
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> UiMode.DARK
        else -> UiMode.LIGHT
    }
}
