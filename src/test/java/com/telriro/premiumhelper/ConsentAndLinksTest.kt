/*
 * Two Robolectric checks of the premium helper's consent and link paths. Under the de-rDE
 * qualifier the consent API reports that privacy options are required, and accepting the dialog
 * opened from the settings API yields Obtained. Without the qualifier no privacy options are
 * required, and the privacy, terms and share calls each start an activity whose data or text is
 * read back. Each test calls initPremiumHelper first, so stored data from an earlier start does
 * not carry over.
 */
package com.telriro.premiumhelper

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.telriro.premiumhelper.consent.ConsentResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentAndLinksTest {

    /**
     * The region qualifier is the only setup difference from the second test, which expects no
     * privacy options.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    fun privacyOptionsAreOfferedWhereConsentIsRequiredAndTheFormRecordsTheChoice() {
        initPremiumHelper()
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()
        val consent = PremiumHelper.getInstance().consentApi
        assertTrue(consent.isPrivacyOptionsRequired)

        PremiumHelper.getInstance().settingsApi.openCMPDialog(main)
        // The dialog appears only after queued work runs, so the latest dialog is polled through
        // awaitMain rather than read once.
        val form = awaitMain { ShadowDialog.getLatestDialog() as AlertDialog? }
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the click's queued work before runBlocking waits on waitForConsentResult.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConsentResult.Obtained, runBlocking { consent.waitForConsentResult() })
    }

    @Test
    fun noPrivacyOptionsOutsideConsentRegionsAndLinksOpenTheirPages() {
        initPremiumHelper()
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()
        assertFalse(PremiumHelper.getInstance().consentApi.isPrivacyOptionsRequired)

        PremiumHelper.getInstance().showPrivacyPolicy(main)
        assertEquals("https://welledor.example/privacy", shadowOf(main).nextStartedActivity.dataString)
        PremiumHelper.getInstance().showTermsAndConditions(main)
        assertEquals("https://welledor.example/terms", shadowOf(main).nextStartedActivity.dataString)
        PremiumHelper.getInstance().shareApi.shareApp(main)
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; the shared
        // text must end with the store details query for this package.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${main.packageName}"))
    }
}
