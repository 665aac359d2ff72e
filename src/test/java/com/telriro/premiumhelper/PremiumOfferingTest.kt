/*
 * From the app's Home screen, the toolbar star opens RelaunchActivity with the source
 * "toolbar_star". The test builds that activity from the same intent, waits for the store price to
 * enable the call-to-action and taps it. It then expects no active purchase and the screen still
 * open, and finally closes it.
 */
package com.telriro.premiumhelper

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.telriro.premium.PremiumRouteApi
import com.telriro.premium.base.relaunch.RelaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumOfferingTest {

    @Test
    fun offeringShowsTheStorePriceBuyingEndsUnpaidAndCloseReturns() {
        val home = launchHome()

        home.findViewById<View>(com.welledor.ig.R.id.img_follow).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(RelaunchActivity::class.java.name, intent.component?.className)
        assertEquals("toolbar_star", intent.getStringExtra(PremiumRouteApi.ARG_SOURCE))

        val offering = Robolectric.buildActivity(RelaunchActivity::class.java, intent).setup().get()
        val cta = offering.findViewById<TextView>(R.id.btnCta)
        // The button stays disabled until the price arrives, so it is polled until enabled before
        // any text is read.
        awaitMain { cta.takeIf { it.isEnabled } }
        assertEquals("$2.99 / month", offering.findViewById<TextView>(R.id.tvPriceCurrent).text.toString())
        assertEquals("Get Premium", cta.text.toString())

        cta.performClick()
        // Idling lets the purchase flow answer; the purchase ends unpaid, so there is no active
        // purchase and the offering stays open.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PremiumHelper.getInstance().hasActivePurchase())
        assertFalse(offering.isFinishing)

        offering.findViewById<View>(R.id.btnClose).performClick()
        // Finishing can follow queued work, so it is polled rather than checked once.
        assertTrue(awaitMain { offering.takeIf { it.isFinishing } }.isFinishing)
    }
}
