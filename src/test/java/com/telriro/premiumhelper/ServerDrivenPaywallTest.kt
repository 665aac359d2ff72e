/*
 * Same entry as the offering test, but with LocalServer running the toolbar star routes to
 * ServerDrivenActivity, whose Compose paywall is read through an empty Compose rule. The test
 * waits for the store price text and taps Continue, then expects no purchase and the screen still
 * open. Finally it taps Close and waits for the screen to finish.
 */
package com.telriro.premiumhelper

import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telriro.premium.PremiumRouteApi
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerDrivenPaywallTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun paywallFromTheServerShowsTheStorePriceBuysUnpaidAndCloses() {
        // LocalServer is started before launchHome so the paywall layout can load during start, as
        // the route check below expects.
        LocalServer.start(File("stubs/server"))
        val home = launchHome()

        home.findViewById<View>(com.welledor.ig.R.id.img_follow).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ServerDrivenActivity::class.java.name, intent.component?.className)
        assertEquals("toolbar_star", intent.getStringExtra(PremiumRouteApi.ARG_SOURCE))

        // use closes the scenario when the block ends, which tears the activity down.
        ActivityScenario.launch<ServerDrivenActivity>(intent).use { scenario ->
            lateinit var paywall: ServerDrivenActivity
            // onActivity hands over the instance so isFinishing can be read later.
            scenario.onActivity { paywall = it }
            // assertExists throws while the text is absent; runCatching turns that into null, so
            // awaitMain keeps polling.
            awaitMain { runCatching { rule.onNodeWithText("$2.99 / month").assertExists() }.getOrNull() }
            rule.onNodeWithText("Continue").performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(PremiumHelper.getInstance().hasActivePurchase())
            assertFalse(paywall.isFinishing)

            rule.onNodeWithText("Close").performClick()
            awaitMain { paywall.takeIf { it.isFinishing } }
        }
    }
}
