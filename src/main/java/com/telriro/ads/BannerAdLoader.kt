/*
 * Keeps banner ads in step with the purchase state by hooking into activity and fragment
 * lifecycles. start() registers two application-wide callbacks, and only if no purchase is active
 * at that moment. One loads or removes banners for activities and fragments that implement
 * BannerContainer. The other is wrapped in ActivityLifecycleListener with the configured
 * mainActivityClass and uses the single-banner calls. Each decision reads
 * preferences.hasActivePurchase() when the event fires, so after a purchase the next resume
 * removes banners instead of loading them.
 */
package com.telriro.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.ActivityLifecycleListener

class BannerAdLoader(
    val application: Application,
    val adManager: AdManager,
    val preferences: Preferences
) {

    /**
     * Fragment callbacks, keyed by activity.toString(); an entry is added when an
     * AppCompatActivity is created and removed when it is destroyed, so it can be unregistered
     * from that activity's manager.
     */
    private val callbacks = HashMap<String, FragmentManager.FragmentLifecycleCallbacks>()

    /**
     * Start loads banners and view destruction removes them. Resume only removes banners, and only
     * once a purchase is active, so a fragment started before a purchase drops its banners on its
     * next resume.
     */
    private fun loadBannersInFragments(activity: AppCompatActivity) {
        val callback = object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is BannerContainer) {
                    adManager.removeBanners(f)
                }
            }

            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
                if (f is BannerContainer && !preferences.hasActivePurchase()) {
                    adManager.loadBanners(f)
                }
            }

            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f is BannerContainer && preferences.hasActivePurchase()) {
                    adManager.removeBanners(f)
                }
            }
        }
        // Passing false observes only fragments in this manager, not nested child fragments.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(callback, false)
        callbacks[activity.toString()] = callback
    }

    fun start() {
        if (!preferences.hasActivePurchase()) {
            application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // Fragment callbacks are attached only to activities created while no purchase
                    // is active.
                    if (!preferences.hasActivePurchase() && activity is AppCompatActivity) {
                        loadBannersInFragments(activity)
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    if (activity is BannerContainer) {
                        if (preferences.hasActivePurchase()) {
                            adManager.removeBanners(activity)
                        } else {
                            adManager.loadBanners(activity)
                        }
                    }
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (activity is BannerContainer && !preferences.hasActivePurchase()) {
                        adManager.removeBanners(activity)
                    }
                    // This runs whatever the purchase state, so the map entry and registration are
                    // dropped for every destroyed AppCompatActivity that had one.
                    if (activity is AppCompatActivity) {
                        callbacks.remove(activity.toString())?.let { callback ->
                            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(callback)
                        }
                    }
                }
            })

            // This uses loadBanner/removeBanner on the plain Activity, so it does not require
            // BannerContainer.
            application.registerActivityLifecycleCallbacks(
                ActivityLifecycleListener(
                    PremiumHelper.getInstance().configuration.appConfig.mainActivityClass,
                    object : ActivityLifecycleCallbacksAdapter() {
                        override fun onActivityResumed(activity: Activity) {
                            if (preferences.hasActivePurchase()) {
                                adManager.removeBanner(activity)
                            } else {
                                adManager.loadBanner(activity)
                            }
                        }

                        override fun onActivityDestroyed(activity: Activity) {
                            if (!preferences.hasActivePurchase()) {
                                adManager.removeBanner(activity)
                            }
                        }
                    }
                )
            )
        }
    }
}
