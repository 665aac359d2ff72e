/*
 * Opens BuyProActivity and checks the subscription and one-time prices. Tapping subscribe, buy and
 * restore each ends without a purchase, so the screen stays open and the subscribe button stays
 * visible with its price. No "type" key is written to the "prefs" preferences.
 */
package com.welledor.ig

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welledor.ig.activities.BuyProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuyProTest {

    @Test
    fun pricesShowBuyingEndsUnpaidAndRestoreFindsNone() {
        val activity = Robolectric.buildActivity(BuyProActivity::class.java).setup().get()
        // Idling lets the store's price answers reach both buttons before their texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val subscribe = activity.findViewById<TextView>(R.id.txt_btn_sub)
        val buy = activity.findViewById<TextView>(R.id.txt_btn_buy)
        assertEquals("Subscribe  $2.99/month", subscribe.text.toString())
        assertEquals("Buy  $9.99", buy.text.toString())

        activity.findViewById<View>(R.id.btn_sub).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btn_buy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.nav_restore).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_sub).visibility)
        assertEquals("Subscribe  $2.99/month", subscribe.text.toString())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // The check is on the key's presence, so any value written for it, even an empty one,
        // makes it fail.
        assertFalse(prefs.contains("type"))
    }
}
