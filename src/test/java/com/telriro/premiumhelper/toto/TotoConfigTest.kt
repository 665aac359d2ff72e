/*
 * Starts the helper with LocalServer and a validated network, then waits first for the remote
 * value scribbl_feed_v2 and then for the analytics log of TotoGetConfig. A second start through
 * the splash must then log campaign_attributed.
 */
package com.telriro.premiumhelper.toto

import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.initPremiumHelper
import com.telriro.premiumhelper.ui.splash.PHSplashActivity
import com.telriro.premiumhelper.validateNetwork
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TotoConfigTest {

    @Test
    fun remoteConfigFromTheServerIsReadByTheConfigurationAndGivesTheAttributionLink() {
        LocalServer.start(File("stubs/server"))
        validateNetwork()
        initPremiumHelper()
        val configuration = PremiumHelper.getInstance().configuration

        // get gives the default "" until the remote config is read; ifEmpty maps that to null so
        // the poll continues.
        val feed = awaitMain { configuration.get("scribbl_feed_v2", "").ifEmpty { null } }
        // feed is passed as the message, so a failure shows what arrived.
        assertTrue(feed, feed.contains("\"username\":\"remote config\""))
        // Analytics events are logged under the FA tag and are matched by the event name in the
        // message.
        awaitMain { ShadowLog.getLogsForTag("FA").find { it.msg.contains("name=TotoGetConfig") } }

        initPremiumHelper() // the next start, past the splash's consent: the attribution link comes from the config
        // The theme is set on the instance before setup, as in StartTest.
        Robolectric.buildActivity(PHSplashActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup()
        awaitMain { ShadowLog.getLogsForTag("FA").find { it.msg.contains("name=campaign_attributed") } }
    }
}
