/*
 * Shows the splash layout with its colours and then ends itself straight away.
 */
package com.telriro.premiumhelper.ui.splash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.telriro.premiumhelper.R

/**
 * The splash for a return from the background: it shows the splash layout and goes back to the
 * screen the user left.
 */
class WarmSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.PhSplashColors, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ph_splash)
        // Calling finish inside onCreate means the activity never stays in the foreground.
        finish()
    }
}
