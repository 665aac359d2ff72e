/*
 * Abstract base Application that initialises PremiumHelper in onCreate. Its builder enables test
 * ads in debug mode, and subclasses can adjust the builder through overridePhConfig.
 */
package com.telriro.premiumhelper

import android.app.Application
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration

abstract class PremiumApplication(private val isDebugMode: Boolean): Application() {

    private fun phBuilder() = PremiumHelperConfiguration.Builder(this, isDebugMode)
        .useTestAds(isDebugMode)
        .apply {
            // The hook runs after useTestAds, so a subclass can change that setting.
            overridePhConfig(this)
        }

    open fun overridePhConfig(builder: PremiumHelperConfiguration.Builder) = Unit

    open fun addDebugOffer() {
        PremiumHelper.getInstance().addDebugMainOffer(getString(R.string.main_sku),"$10")
    }

    override fun onCreate() {
        super.onCreate()

        PremiumHelper.initialize(
            this,
            phBuilder()
                .build(),
        )

        // Runs after initialize because addDebugOffer reaches PremiumHelper through getInstance.
        if (isDebugMode) {
            addDebugOffer()
        }
    }
}
