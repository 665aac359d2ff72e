/*
 * Checks, under the German locale, that the toolbar star and each drawer item on the home screen
 * open the right thing. Premium routes carry their source tag, the privacy and terms pages open by
 * URL, and support and share start their own screens. Rate, about and personalised ads show a
 * dialog and start no activity. One home activity serves the whole test, so each step relies on
 * the step before having taken its started intent from the queue. The pick helper clicks an item
 * in the drawer and returns the next started intent, or null when only a dialog appeared.
 */
package com.welledor.ig

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.telriro.premium.PremiumRouteApi
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.support.ContactSupportActivity
import com.welledor.ig.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Test
    @Config(qualifiers = "de-rDE")
    fun drawerItemsAndTheStarOpenTheirScreens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val drawer = home.findViewById<View>(R.id.drawerView)
        // Moves the main looper 400 ms forward, so that the drawer has finished opening or closing
        // before pick checks whether views are shown.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) }
        // Drops the intents started during setup, so the first nextStartedActivity read below
        // belongs to the star.
        shadowOf(home.application).clearNextStartedActivities()
        // Opens the drawer, picks the item there, and gives what that started once the drawer has closed.
        val pick = { item: Int ->
            home.findViewById<View>(R.id.toggle_nav_drawer).performClick()
            idle()
            assertTrue(home.findViewById<View>(item).isShown)
            home.findViewById<View>(item).performClick()
            idle()
            assertFalse(drawer.isShown)
            shadowOf(home).nextStartedActivity
        }

        home.findViewById<View>(R.id.img_follow).performClick()
        assertEquals("toolbar_star", shadowOf(home).nextStartedActivity.getStringExtra(PremiumRouteApi.ARG_SOURCE))
        assertEquals("buy_pro_drawer", pick(R.id.nav_draw_buy).getStringExtra(PremiumRouteApi.ARG_SOURCE))
        assertEquals("https://welledor.example/privacy", pick(R.id.nav_privacy).dataString)
        assertEquals("https://welledor.example/terms", pick(R.id.nav_terms).dataString)
        assertEquals(ContactSupportActivity::class.java.name, pick(R.id.nav_draw_help).component?.className)
        // The share item starts a chooser, and the chooser's EXTRA_INTENT holds the share intent
        // itself, whose text ends in a details query naming this package.
        val share = pick(R.id.nav_draw_share).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${home.packageName}"))

        assertNull(pick(R.id.nav_draw_rate))
        // Waits until the rate dialog fragment has a dialog, then dismisses it so the drawer can
        // be opened again for the next item.
        awaitMain { (home.supportFragmentManager.findFragmentByTag("RATE_DIALOG") as DialogFragment?)?.dialog }.dismiss()

        assertNull(pick(R.id.nav_draw_about))
        val about = ShadowDialog.getLatestDialog()
        assertEquals("v1.0", about.findViewById<TextView>(R.id.txt_app_version).text.toString())
        about.findViewById<View>(R.id.txt_libraries).performClick()
        // Clicking the libraries line opens the open-source licences list and also closes the
        // about dialog.
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertFalse(about.isShowing)

        assertNull(pick(R.id.nav_personalized_ads))
        // takeIf skips the about dialog, which stays the latest until the personalised-ads dialog
        // appears, so the wait ends only on the new dialog.
        assertTrue(awaitMain { ShadowDialog.getLatestDialog().takeIf { it != about } }.isShowing)
    }
}
