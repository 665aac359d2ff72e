/*
 * Decides on relaunch offers from stored preferences and the configuration. onAppOpened counts
 * every start and, on a qualifying cold start, waits for the main activity to resume before
 * routing to the offering. Closing a relaunch offer stores a flag. With a configured one-time sku,
 * that flag opens the one-time offer, whose 24-hour window starts the first time it is shown.
 */
package com.telriro.premiumhelper.ui.relaunch

import android.app.Activity
import android.app.Application
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.isMainActivity

/**
 * Counts app starts and shows the relaunch offer to a free user when the app is started again.
 * Once a relaunch offer has been closed, a configured one-time offer is open for 24 hours.
 */
class RelaunchCoordinator internal constructor(
    private val application: Application,
    private val preferences: Preferences,
    private val configuration: Configuration
) {
    /**
     * Kept in memory only, so a new process starts with it false.
     */
    private var isRelaunchComplete = false

    val isOneTimeOfferAvailable: Boolean
        get() {
            val startTime = preferences.oneTimeOfferStartTime
            return configuration.get(BuildConfig.PH_ONETIME_OFFER_SKU).isNotEmpty()
                && preferences.get(KEY_RELAUNCH_CLOSED, false)
                && (startTime == 0L || System.currentTimeMillis() < startTime + ONE_TIME_OFFER_DURATION)
        }

    /**
     * On a cold start after the first one, a free user gets the relaunch offer over the main
     * activity.
     */
    fun onAppOpened(isColdStart: Boolean) {
        preferences.incrementAppStartCounter()
        if (isColdStart && !isRelaunchComplete && !preferences.isFirstAppStart && !preferences.hasActivePurchase()) {
            // The callback removes itself on the first resumed main activity, so the offer shows
            // once per call; other activities are passed over.
            application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
                override fun onActivityResumed(activity: Activity) {
                    if (activity.isMainActivity) {
                        application.unregisterActivityLifecycleCallbacks(this)
                        PremiumHelper.getInstance().premiumRouteApi.showPremiumOffering(activity, SOURCE_RELAUNCH)
                    }
                }
            })
        }
    }

    fun onRelaunchComplete(result: Boolean) {
        isRelaunchComplete = result
    }

    fun onOneTimeOfferShown() {
        if (preferences.oneTimeOfferStartTime == 0L) {
            preferences.oneTimeOfferStartTime = System.currentTimeMillis()
        }
    }

    fun handleRelaunchClose() {
        preferences.set(KEY_RELAUNCH_CLOSED, true)
        onRelaunchComplete(true)
    }

    private companion object {
        const val SOURCE_RELAUNCH = "relaunch"
        const val KEY_RELAUNCH_CLOSED = "relaunch_closed"
        const val ONE_TIME_OFFER_DURATION = 86_400_000L
    }
}
