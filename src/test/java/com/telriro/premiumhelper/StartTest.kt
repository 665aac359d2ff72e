/*
 * Covers the helper's own splash, PHSplashActivity. For a free user it shows the title and then
 * moves on to the main activity. With startLikeProEnabled, the first start routes through the
 * start-like-pro offer, whose close leads to the main activity, and a later start goes straight
 * there. A purchase recorded before start makes the helper report that product as active and skip
 * the offer.
 */
package com.telriro.premiumhelper

import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.telriro.premium.PremiumRouteApi
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.ui.splash.PHSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The theme is set on the created instance before setup runs onCreate, as MainTestActivity
     * does in its own onCreate.
     */
    private fun startSplash(): PHSplashActivity = Robolectric.buildActivity(PHSplashActivity::class.java)
        .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }
        .setup().get()

    /**
     * Polls until the splash starts an activity and gives that activity's class name, or null if
     * the intent has no component.
     */
    private fun nextScreen(activity: PHSplashActivity) = awaitMain { shadowOf(activity).nextStartedActivity }.component?.className

    @Test
    fun splashShowsTheAppThenOpensTheMainActivityOfAFreeUser() {
        initPremiumHelper()
        val splash = startSplash()

        assertEquals("Scribbl", splash.findViewById<TextView>(R.id.ph_splash_title_text).text.toString())
        assertEquals(MainTestActivity::class.java.name, nextScreen(splash))
        // The splash finishes itself once it has handed over.
        assertTrue(splash.isFinishing)
        assertFalse(PremiumHelper.getInstance().hasActivePurchase())
    }

    @Test
    fun startLikeProOfferLeadsToTheMainActivityOnceThenSplashGoesStraightThere() {
        initPremiumHelper { startLikeProEnabled(true) }
        // The offer's screen is the server-driven one when its layout has loaded, else StartLikeProActivity.
        val offer = shadowOf(startSplash()).let { awaitMain { it.nextStartedActivity } }
        assertEquals(PremiumScreenType.START_LIKE_PRO, offer.getSerializableExtra(PremiumRouteApi.EXTRA_PREMIUM_SCREEN_TYPE))

        // The intent is pointed at StartLikeProActivity whichever screen was chosen; its extras,
        // including the screen type, stay as they were.
        offer.setClass(RuntimeEnvironment.getApplication(), StartLikeProActivity::class.java)
        val startLikePro = Robolectric.buildActivity(StartLikeProActivity::class.java, offer).setup().get()
        startLikePro.findViewById<android.view.View>(R.id.btnClose).performClick()
        // Closing the offer starts the main activity itself, rather than returning to a splash.
        assertEquals(MainTestActivity::class.java.name, awaitMain { shadowOf(startLikePro).nextStartedActivity }.component?.className)
        assertTrue(startLikePro.isFinishing)

        // No initPremiumHelper runs between the two splashes, so the first start's stored data
        // remains and the offer is skipped.
        assertEquals(MainTestActivity::class.java.name, nextScreen(startSplash()))
    }

    @Test
    fun purchaseStatusFollowsThePurchaseTheStoreHolds() {
        // The purchase is recorded before initPremiumHelper, so the helper's start already finds
        // it.
        PlayStoreStandIn.recordPurchase(RuntimeEnvironment.getApplication(), "com.welledor.ig.monthly")
        initPremiumHelper { startLikeProEnabled(true) }

        // Even with the offer enabled, a premium start goes straight to the main activity.
        assertEquals(MainTestActivity::class.java.name, nextScreen(startSplash()))
        assertTrue(PremiumHelper.getInstance().hasActivePurchase())
        assertEquals("com.welledor.ig.monthly", PremiumHelper.getInstance().preferences.activePurchaseInfo?.sku)
    }
}
