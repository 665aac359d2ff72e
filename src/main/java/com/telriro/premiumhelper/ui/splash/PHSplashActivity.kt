/*
 * Runs every step of the splash in onCreate. It styles the window, fills the logo and title from
 * the app's own icon and label, and applies a saved theme if one exists. It then waits in
 * lifecycleScope for the helper to initialize before the consent flow runs, and consent's callback
 * opens the next screen.
 */
package com.telriro.premiumhelper.ui.splash

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.util.destinationActivity
import com.telriro.premiumhelper.util.theme.PHThemeHelper
import kotlinx.coroutines.launch

/**
 * The launcher screen: shows the app's logo and name while the premium helper starts up and
 * consent is asked for, then opens the destination, the main activity or the start-like-pro offer.
 */
open class PHSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The library's splash colours apply where the app's theme sets none.
        theme.applyStyle(R.style.PhSplashColors, false)
        // The style is applied before super.onCreate so it is in place before any view is
        // inflated.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ph_splash)
        findViewById<ImageView>(R.id.ph_splash_logo_image).setImageDrawable(applicationInfo.loadIcon(packageManager))
        findViewById<TextView>(R.id.ph_splash_title_text).text = applicationInfo.loadLabel(packageManager)
        val themeHelper = PHThemeHelper(this)
        // Without a saved theme, the layout keeps its default colours.
        themeHelper.getCurrentTheme()?.let { themeHelper.bindSplashPhTheme(this, it) }

        val premiumHelper = PremiumHelper.getInstance()
        lifecycleScope.launch {
            // This suspends until initialization ends. Because lifecycleScope is cancelled when
            // the activity is destroyed, a splash that is closed early never opens the
            // destination.
            premiumHelper.waitForInitialization()
            premiumHelper.consentApi.gatherConsent(this@PHSplashActivity) {
                startActivity(destinationActivity)
                // Finishing keeps the splash off the back stack, so Back from the destination does
                // not return here.
                finish()
            }
        }
    }
}
