/*
 * Shows an exit-confirmation panel with a native ad when the user presses back in the main
 * activity, and keeps an exit ad preloaded for non-premium users. onAppOpened registers an
 * activity lifecycle listener that starts an ad load on each resume when none is held.
 * onMainActivityBackPressed decides whether to let the back press through, or inflates the ad
 * view, fills it through showAd and animates the panel in. hideViewFromActivity animates it out
 * and uses the close view's tag as a flag, which the back-press handler reads to ignore presses
 * during that animation.
 */
package com.telriro.premiumhelper.ui.exit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.telriro.ads.AdManager
import com.telriro.ads.config.PHAdSize
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.ActivityLifecycleListener
import com.telriro.premiumhelper.util.PHResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import timber.log.Timber

internal class ExitConfirmationHelper(private val adManager: AdManager) {

    /**
     * Stays null until onAppOpened first runs; the null check there keeps repeated calls from
     * registering a second set of callbacks.
     */
    private var lifecycleListener: ActivityLifecycleListener? = null

    /**
     * Both views are set in the back-press handler's showing branch, so showAd, showNativeAd and
     * the hide timer work on whatever panel was opened most recently, and are no-ops before the
     * first one.
     */
    private var nativeAdView: NativeAdView? = null
    private var nativeAdContainer: FrameLayout? = null

    suspend fun loadNativeAd() = adManager.loadNativeAd(isExit = true)

    fun onAppOpened(
        application: Application,
    ) {
        if (lifecycleListener == null) {
            lifecycleListener = ActivityLifecycleListener(
                mainActivityClass = PremiumHelper.getInstance().configuration.appConfig.mainActivityClass,
                callbacks = object : ActivityLifecycleCallbacksAdapter() {

                    // Fires for every resumed activity, so a missing exit ad is requested again
                    // each time the user returns, but only for non-premium users with
                    // SHOW_AD_ON_APP_EXIT enabled.
                    override fun onActivityResumed(activity: Activity) {
                        val premiumHelper = PremiumHelper.getInstance()
                        if (!premiumHelper.hasActivePurchase()
                            && premiumHelper.configuration.get(Configuration.Params.SHOW_AD_ON_APP_EXIT)
                            && !adManager.hasNativeAd()
                        ) {
                            // The load runs in GlobalScope, so it outlives the resumed activity
                            // and its result is discarded; only the ad cached by adManager
                            // matters.
                            GlobalScope.launch {
                                loadNativeAd()
                            }
                        }
                    }

                }
            ).also {
                application.registerActivityLifecycleCallbacks(it)
            }
        }
    }

    /**
     * Returns true when there is no panel, the user is premium, or the panel is already fully
     * shown. Returns false while the hide animation runs or when this press opens the panel.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun onMainActivityBackPressed(activity: Activity): Boolean =
        with(activity) {
            val closeView = findViewById<ViewGroup>(R.id.ph_ad_close_view)
            return@with when {
                closeView == null || PremiumHelper.getInstance().hasActivePurchase() -> {
                    // no exit confirmation view or premium
                    true
                }
                closeView.visibility == ViewGroup.VISIBLE && closeView.tag == null -> {
                    // animation is completed and view is visible
                    true
                }
                // Only hideViewFromActivity sets the tag, so the panel can't be reopened or
                // confirmed until its hide timer clears it.
                closeView.tag != null -> {
                    // animation is running, wait for it to complete
                    false
                }
                else -> {
                    //no view showing
                    nativeAdView = LayoutInflater.from(activity)
                        .inflate(R.layout.ph_exit_native_ad_layout, null) as NativeAdView
                    nativeAdContainer = activity.findViewById(R.id.ph_ad_close_container)

                    val backgroundView = activity.findViewById<ViewGroup>(R.id.ph_ad_close_background)
                    // Both views start invisible so nothing flashes in its final position before
                    // the posted animations set their starting alpha and offset.
                    backgroundView.visibility = View.INVISIBLE
                    closeView.visibility = View.INVISIBLE
                    val confirmExitView = findViewById<TextView>(R.id.confirm_exit_text)
                    showAd(activity)
                    // Posting defers the work until after layout, so backgroundView.height is
                    // measured when the close view reads it below.
                    backgroundView.post {
                        backgroundView.alpha = 0f
                        backgroundView.visibility = View.VISIBLE
                        backgroundView.animate()
                            .alpha(1.0f)
                            .setDuration(250)
                            .start()
                    }
                    closeView.post {
                        // With a background 800 px tall, the panel starts 800 px down and slides
                        // to 0 between 200 ms and 450 ms, just after the 250 ms fade-in ends.
                        closeView.translationY = backgroundView.height.toFloat()
                        closeView.visibility = View.VISIBLE
                        closeView.animate()
                            .translationY(0.0f)
                            .setStartDelay(200)
                            .setDuration(250)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .start()
                    }

                    confirmExitView.setOnClickListener {
                        activity.finish()
                    }
                    // Tapping outside the panel dismisses it and starts loading a fresh ad, since
                    // the one just shown has been used.
                    backgroundView.setOnClickListener {
                        hideViewFromActivity(activity)
                        GlobalScope.launch {
                            loadNativeAd()
                        }
                    }

                    false
                }
            }
        }

    /**
     * Runs in the activity's lifecycle scope, so it stops if the activity is destroyed. The ad
     * view goes in first showing its progress layout, then is filled once a cached or newly loaded
     * ad is obtained.
     */
    private fun showAd(activity: Activity) = (activity as LifecycleOwner).lifecycleScope.launch {
        nativeAdView?.findViewById<ConstraintLayout>(R.id.native_ad_layout)?.visibility = View.INVISIBLE
        nativeAdView?.findViewById<FrameLayout>(R.id.progress_layout)?.visibility = View.VISIBLE
        nativeAdContainer?.removeAllViews()
        nativeAdContainer?.addView(nativeAdView)

        try {
            if (adManager.hasNativeAd()) {
                val nativeAd = adManager.getNativeAd(1500L)
                showNativeAd(nativeAd)
            } else {
                when (loadNativeAd()) {
                    is PHResult.Success -> {
                        // A successful load is followed by the same 1500 ms fetch as the cached
                        // case, so both branches end in showNativeAd.
                        val nativeAd = adManager.getNativeAd(1500L)
                        showNativeAd(nativeAd)
                    }
                    else -> {
                        Timber.e("Failed to load native ad")
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            Timber.e(e, "Failed to load native ad")
        }
    }

    /**
     * Puts a medium-rectangle banner in the ad container in place of any native ad, or finishes
     * the activity when no banner is returned.
     */
    private suspend fun showBanner(activity: Activity) {
        val banner = PremiumHelper.getInstance().loadBanner(PHAdSize.MEDIUM_RECTANGLE)
        if (banner != null) {
            nativeAdContainer?.removeAllViews()
            nativeAdContainer?.addView(banner)
        } else {
            activity.finish()
        }
    }

    /**
     * Fills the inflated layout from the ad, re-adds it to the container and records an exit-ad
     * impression in analytics.
     */
    private fun showNativeAd(nativeAd: NativeAd) {
        NativeAdHelper().populateView(nativeAd, nativeAdView)
        nativeAdContainer?.removeAllViews()
        nativeAdContainer?.addView(nativeAdView)
        val premiumHelper = PremiumHelper.getInstance()
        premiumHelper.analytics.onExitAdShown()
    }

    /**
     * Returns quietly if the activity lacks either panel view. Otherwise it fades the background
     * over 500 ms and slides the panel down by the background's height after a 200 ms delay.
     */
    fun hideViewFromActivity(activity: Activity) {
        val closeView = activity.findViewById<ViewGroup>(R.id.ph_ad_close_view)
        val backgroundView = activity.findViewById<ViewGroup>(R.id.ph_ad_close_background)
        if (closeView == null || backgroundView == null) {
            return
        }

        backgroundView.animate()
            .alpha(0f)
            .setDuration(500)
            .start()

        closeView.animate()
            .translationY(backgroundView.height.toFloat())
            .setStartDelay(200)
            .setDuration(500)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
        // Read by onMainActivityBackPressed as "animating", so back presses return false until the
        // timer below clears it.
        closeView.tag = "animating"

        // Fires 500 ms later, matching the background fade. It hides both views and empties the ad
        // container, and clears the tag even on failure so back presses aren't blocked
        // indefinitely.
        Handler().postDelayed({
            try {
                closeView.tag = null
                closeView.visibility = View.GONE
                backgroundView.visibility = View.GONE
                nativeAdContainer?.removeAllViews()
            } catch (ex: Throwable) {
                closeView.tag = null
                Timber.e(ex)
            }
        }, 500)
    }
}
