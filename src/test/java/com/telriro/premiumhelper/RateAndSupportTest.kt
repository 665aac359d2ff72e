/*
 * Drives the rate dialog that PremiumHelper shows under the tag RATE_DIALOG. A middle reaction
 * (ivReaction3) shows the feedback button and keeps the positive button disabled. Feedback then
 * closes the dialog and opens ContactSupportActivity, whose send button starts an email intent
 * carrying the typed text. A top reaction (ivReaction5) leads to the store, calls the happy-moment
 * callback and opens the store page; a later happy moment then only calls the callback.
 */
package com.telriro.premiumhelper

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.telriro.premiumhelper.support.ContactSupportActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateAndSupportTest {

    /**
     * The fragment is added after the call returns and its dialog is created later still, so null
     * at either step keeps the poll going.
     */
    private fun rateDialog(activity: MainTestActivity) = awaitMain {
        (activity.supportFragmentManager.findFragmentByTag("RATE_DIALOG") as DialogFragment?)?.dialog
    }

    @Test
    fun lowRatingLeadsToSupportWhichWritesAnEmail() {
        initPremiumHelper()
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()

        PremiumHelper.getInstance().showRateDialog(main.supportFragmentManager)
        val dialog = rateDialog(main)
        dialog.findViewById<View>(R.id.ivReaction3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val feedback = dialog.findViewById<TextView>(R.id.btnSendFeedback)
        assertTrue(feedback.isVisible)
        // With the third reaction the positive button is disabled, leaving feedback as the way
        // forward.
        assertFalse(dialog.findViewById<TextView>(R.id.rate_dialog_positive_button).isEnabled)
        feedback.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        val support = shadowOf(main).nextStartedActivity
        assertEquals(ContactSupportActivity::class.java.name, support.component?.className)
        val supportScreen = Robolectric.buildActivity(ContactSupportActivity::class.java, support).setup().get()
        supportScreen.findViewById<EditText>(R.id.edit_text).setText("The export stops")
        supportScreen.findViewById<View>(R.id.button_send).performClick()
        val email = shadowOf(supportScreen).nextStartedActivity
        // ACTION_SENDTO with EXTRA_EMAIL addresses a mail app. Only the start of the body is
        // checked, since more may follow the typed text.
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf("support@welledor.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("The export stops"))
    }

    @Test
    fun happyMomentAsksForARatingUntilTheUserRatesInTheStore() {
        initPremiumHelper()
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()
        // Counts callback calls; each onHappyMoment call must raise it by exactly one.
        var completed = 0

        // Both calls pass the same arguments, so only what the first rating left behind differs
        // between them.
        PremiumHelper.getInstance().onHappyMoment(main, 0, 800) { completed++ }
        val dialog = rateDialog(main)
        dialog.findViewById<View>(R.id.ivReaction5).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<TextView>(R.id.rate_dialog_positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, completed)
        // The opened page's data ends with this package's id query.
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.endsWith("id=${main.packageName}"))

        PremiumHelper.getInstance().onHappyMoment(main, 0, 800) { completed++ }
        // The callback may come later through the main looper, so it is awaited. Once it has come,
        // no rate dialog fragment must exist.
        awaitMain { completed.takeIf { it == 2 } }
        assertNull(main.supportFragmentManager.findFragmentByTag("RATE_DIALOG"))
    }
}
