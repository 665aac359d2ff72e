/*
 * Walks the secret settings screen of a helper started with true in place of initPremiumHelper's
 * false. The test fetches the remote config through LocalServer and checks the interstitial
 * capping values in the parameter list. It then opens the debug overlay, logs and exports two
 * analytics events, and reads the exported file from the log list. Last, it shares that file by a
 * content URI, waiting through awaitMain wherever fetches or list binding finish later.
 */
package com.telriro.premiumhelper.ui.settings.secret

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.telriro.premiumhelper.MainTestActivity
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugModeDialog
import com.telriro.premiumhelper.validateNetwork
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecretSettingsTest {

    /**
     * Reads each bound row as a TextView in child order; only rows laid out as children are seen.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun secretSettingsShowTheRemoteConfigAndShareTheLogs() {
        LocalServer.start(File("stubs/server"))
        validateNetwork()
        // Sets up the androidx.startup provider so its initializers run before
        // PremiumHelper.initialize, as on an app start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val application = RuntimeEnvironment.getApplication()
        // Unlike initPremiumHelper, this start does not clear the helper's stored data first.
        PremiumHelper.initialize(
            application,
            PremiumHelperConfiguration.Builder(application, true).mainActivityClass(MainTestActivity::class.java).build()
        )
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()

        PremiumHelper.getInstance().settingsApi.openSecretSettingActivity(main)
        val intent = awaitMain { shadowOf(main).nextStartedActivity }
        val secretController = Robolectric.buildActivity(PhSecretSettingsActivity::class.java, intent).setup()
        val secret = secretController.get()

        secret.findViewById<TextView>(R.id.btnFetchRemote).performClick()
        // A status starting with "Toto REMOTE" marks the finished fetch.
        awaitMain { secret.findViewById<TextView>(R.id.tvTotoStatus).text.takeIf { it.startsWith("Toto REMOTE") } }
        secret.findViewById<TextView>(R.id.btnViewHideConfig).performClick()
        val params = awaitMain { secret.findViewById<RecyclerView>(R.id.paramsList).rows().takeIf { it.isNotEmpty() } }
        // The two rows after the parameter name are its values. For example, rows
        // "interstitial_capping_seconds", " 30 (1) ✓", "60 (1)" give ["30 (1)", "60 (1)"] once
        // trimmed and unmarked, with exactly one marked. If the name is missing, indexOf gives -1,
        // so the first two rows are taken and the check fails.
        val capping = params.drop(params.indexOf("interstitial_capping_seconds") + 1).take(2)
        assertEquals(listOf("30 (1)", "60 (1)"), capping.map { it.trim().removeSuffix(" ✓") })
        assertEquals(1, capping.count { it.endsWith("✓") })

        val items = secret.findViewById<RecyclerView>(R.id.itemsRV)
        items.getChildAt(1).performClick()
        secretController.pause().resume()
        // The overlay is a DebugModeDialog view added to the window's decor view some time after
        // the pause and resume, so it is polled for.
        val overlay = awaitMain { (secret.window.decorView as ViewGroup).children.filterIsInstance<DebugModeDialog>().firstOrNull() }
        PremiumHelper.getInstance().analytics.sendEvent("first_log_line")
        PremiumHelper.getInstance().analytics.sendEvent("second_log_line")
        val lines = overlay.findViewById<RecyclerView>(R.id.logsList)
        // Waits until exactly two log rows are bound, one per event sent.
        awaitMain { (0 until lines.childCount).map { lines.getChildAt(it).findViewById<TextView>(R.id.log_item_summary).text }.takeIf { it.size == 2 } }
        overlay.findViewById<View>(R.id.btnExportAll).performClick()

        items.getChildAt(0).performClick()
        val logs = awaitMain { secret.findViewById<RecyclerView?>(R.id.rvLogs)?.takeIf { it.childCount > 0 } }
        logs.getChildAt(0).performClick()
        // single fails unless exactly one log file exists, namely the one written by btnExportAll.
        val log = File(PhLogsHelper.getLogs(secret).single().filePath).readText()
        assertTrue(log, log.contains("first_log_line") && log.contains("second_log_line"))

        // A share target is registered, so an ACTION_SEND intent for text/plain resolves to an
        // activity.
        val shareApp = ComponentName("com.example.share", "com.example.share.ShareActivity")
        shadowOf(secret.packageManager).addActivityIfNotPresent(shareApp)
        shadowOf(secret.packageManager).addIntentFilterForActivity(shareApp, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        secret.findViewById<View>(R.id.ivShareLog).performClick()
        val share = shadowOf(secret).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI authority is the app's package followed by the helper's package and ".share".
        assertEquals("com.welledor.ig.com.telriro.premiumhelper.share", uri.authority)
    }
}
