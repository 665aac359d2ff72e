/*
 * Listens to activity lifecycle callbacks and keeps a label for the most recently resumed screen.
 * The configured main, intro and warm-splash classes and the library's splash and purchase screens
 * map to fixed labels, and any other activity falls back to its simple class name. hasReachedMain
 * flips to true the first time the main activity resumes and is never reset.
 */
package com.telriro.premiumhelper

import android.app.Activity
import com.telriro.premium.base.PremiumActivity
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity
import com.telriro.premiumhelper.ui.splash.PHSplashActivity
import com.telriro.premiumhelper.ui.splash.WarmSplashActivity
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter

internal class CurrentScreenHolder(private val appConfig: PremiumHelperConfiguration) :
    ActivityLifecycleCallbacksAdapter() {

    var hasReachedMain = false
        private set
    var screenName: String = "unknown"
        private set

    override fun onActivityResumed(activity: Activity) {
        // Matching is by exact class, so a subclass of a listed activity falls through to else.
        // The first matching branch wins, so main is checked before everything else.
        screenName = when (activity::class.java) {
            appConfig.mainActivityClass -> {
                hasReachedMain = true
                "main"
            }
            appConfig.introActivityClass -> "intro"
            appConfig.warmSplashActivityClass,
            PHSplashActivity::class.java,
            WarmSplashActivity::class.java,
            -> {
                "splash"
            }
            PremiumActivity::class.java,
            StartLikeProActivity::class.java,
            RelaunchActivity::class.java,
            ServerDrivenActivity::class.java,
            -> "purchase_impression"

            else -> activity::class.simpleName ?: "unknown"
        }
    }
}
