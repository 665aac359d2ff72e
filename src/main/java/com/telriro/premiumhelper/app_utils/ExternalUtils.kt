/*
 * Stateless helpers for install age, forced light mode, the screen after the splash, and opening
 * links or app settings. getDestinationActivity reads the PremiumHelper singleton, so
 * PremiumHelper must be set up before it is called.
 */
package com.telriro.premiumhelper.app_utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import com.telriro.premiumhelper.PremiumHelper
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Helpers the premium helper offers the app.
 */
class ExternalUtils {

    fun getDaysSinceInstall(context: Context): Int {
        val firstInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        // Whole days since first install, rounded down: 36 hours gives 1.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstInstallTime).toInt()
    }

    /**
     * Keeps the app in the light theme whatever the system's night mode.
     */
    fun setDayMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * The screen the splash leads to: the start-like-pro offer while onboarding asks for it, else
     * the main activity with the launch intent's extras.
     */
    fun getDestinationActivity(launchIntent: Intent): Intent {
        val premiumHelper = PremiumHelper.getInstance()
        val appConfig = premiumHelper.configuration.appConfig
        val context = premiumHelper.application
        // All three must hold: the feature is enabled, onboarding is not complete and there is no
        // active purchase. A buyer always goes straight to the main screen.
        return if (appConfig.startLikeProEnabled && !premiumHelper.preferences.isOnboardingComplete && !premiumHelper.hasActivePurchase()) {
            premiumHelper.premiumRouteApi.getStartLikeAProLaunchIntent(context)
        } else {
            // Copies the launch intent's extras so the main activity receives whatever started the
            // app.
            Intent(context, appConfig.mainActivityClass).putExtras(launchIntent)
        }
    }

    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // A context that is not an activity has no task to start into, so it needs the
                // new-task flag.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: ActivityNotFoundException) {
            // If no app handles the link, the failure is only logged and the caller carries on.
            Timber.e(e, "No app opens $url")
        }
    }

    fun openApplicationSettings(activity: Activity) {
        // Opens this app's own details page in system settings.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
