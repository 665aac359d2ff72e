/*
 * Extension helpers that classify activities (ad, intro, main, relaunch and start-like-pro
 * screens) and adjust their windows with edge-to-edge bars, inset padding and hidden system bars.
 * Several classifiers read the app configuration or the rate helper from the PremiumHelper
 * singleton. The relaunch and start-like-pro checks depend on a "premium_screen_type" serializable
 * extra in the activity's intent.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import com.android.billingclient.api.ProxyBillingActivity
import com.applovin.adview.AppLovinFullscreenActivity
import com.facebook.ads.AudienceNetworkActivity
import com.google.android.gms.ads.AdActivity
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.splash.WarmSplashActivity

/**
 * Runs the action only on an AppCompatActivity; for any other activity, a message naming its class
 * goes to errorOrCrash instead.
 */
internal inline fun Activity.doIfCompat(action: AppCompatActivity.() -> Unit) =
    if (this is AppCompatActivity) {
        action(this)
    } else {
        errorOrCrash("Please use AppCompatActivity for ${javaClass.name}")
    }

internal fun ComponentActivity.enableThemedEdgeToEdge() =
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { resources ->
            val windowLightStatusBarSetting = theme.obtainStyledAttributes(
                intArrayOf(android.R.attr.windowLightStatusBar)
            ).run {
                // Index 0 is the only attribute requested, and null means the theme leaves
                // windowLightStatusBar unset, which is kept distinct from false.
                if (hasValue(0)) getBoolean(0, false) else null
            }

            val isDarkModeOn =
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // An explicit theme setting wins: windowLightStatusBar=true yields false (not dark),
            // and only when the attribute is unset does the system night mode decide.
            val isDarkStatusBarAppearance = windowLightStatusBarSetting?.not()
            isDarkStatusBarAppearance
                ?: isDarkModeOn // determine app style by a system theme
        }
    )

internal val Activity.destinationActivity
    get() = PremiumHelper.getInstance().utils.getDestinationActivity(intent)

/**
 * The typed getSerializableExtra exists from API 33; older versions use the untyped call with a
 * safe cast, so a missing or foreign value gives null.
 */
private val Activity.premiumScreenType: PremiumScreenType?
    get() = if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(
        "premium_screen_type",
        PremiumScreenType::class.java
    )
    else intent.getSerializableExtra("premium_screen_type") as? PremiumScreenType

internal fun Activity.handleInsets(topView: View? = null, bottomView: View? = null) {
    // Padding goes on the first child of the content frame; if no content view is set yet, no
    // listener is registered.
    findViewById<ViewGroup?>(android.R.id.content)?.getChildAt(0)?.let {
        // Without explicit views, the root child takes both the top and the bottom padding.
        val topTarget = topView ?: it
        val bottomTarget = bottomView ?: it
        // Only the top and bottom paddings change. Returning CONSUMED keeps these insets from
        // reaching child views, so children do not pad for them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(it) { _, insets ->
            val inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
            topTarget.updatePadding(top = inset.top)
            bottomTarget.updatePadding(bottom = inset.bottom)
            return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
        }
    }
}

internal fun Activity.hideSystemBars(hide: Boolean) {
    // Passing false does nothing; it does not show bars that were hidden earlier.
    if (hide) {
        WindowCompat
            .getInsetsController(window, window.decorView)
            .apply {
                // Hidden bars can be brought back for a while by swiping from the screen edge.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
    }
}

/**
 * The is-checks also match subclasses of these ad SDK activities.
 */
internal val Activity.isAdActivity: Boolean
    get() = this is AdActivity
            || this is AppLovinFullscreenActivity
            || this is AudienceNetworkActivity

/**
 * This is an exact class comparison, so unlike the is-checks above, a subclass of the configured
 * class does not match.
 */
internal val Activity.isIntroActivity: Boolean
    get() = this::class.java == PremiumHelper.getInstance().configuration.appConfig.introActivityClass

internal val Activity.isMainActivity: Boolean
    get() = this::class.java == PremiumHelper.getInstance().configuration.appConfig.mainActivityClass

internal val Activity.isRelaunchActivity: Boolean
    get() = premiumScreenType == PremiumScreenType.RELAUNCH

internal val Activity.isStartLikeAProActivity: Boolean
    get() = premiumScreenType == PremiumScreenType.START_LIKE_PRO

/**
 * Billing, splash, relaunch and ad activities, and activities showing the rate dialog, are not counted
 */
internal val Activity.isAllowedForRelaunch: Boolean
    get() = this !is ProxyBillingActivity
            && this !is WarmSplashActivity
            && !isRelaunchActivity && !isAdActivity
            && (this !is AppCompatActivity || !PremiumHelper.getInstance().rateHelper.isShowing(
        this
    ))
