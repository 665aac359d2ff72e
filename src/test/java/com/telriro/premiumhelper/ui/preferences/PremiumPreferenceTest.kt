/*
 * Checks that ManageSubscriptionsPreference is hidden for a free user and visible once the helper
 * reports an active purchase. Each check builds a fresh preference on a new screen, so its
 * visibility reflects the helper's state at that moment.
 */
package com.telriro.premiumhelper.ui.preferences

import androidx.preference.PreferenceManager
import com.android.billingclient.api.PlayStoreStandIn
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.initPremiumHelper
import com.telriro.premiumhelper.ui.preferences.common.ManageSubscriptionsPreference
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PremiumPreferenceTest {

    private fun attachedManageSubscriptions(): ManageSubscriptionsPreference {
        val context = RuntimeEnvironment.getApplication()
        val screen = PreferenceManager(context).createPreferenceScreen(context)
        // No fragment hosts the screen, so onAttached is called by hand. The preference is added
        // first so that the attach reaches it.
        return ManageSubscriptionsPreference(context).also { screen.addPreference(it) }.also { screen.onAttached() }
    }

    @Test
    fun manageSubscriptionsShowsOnlyToAPremiumUser() {
        initPremiumHelper()
        assertFalse(attachedManageSubscriptions().isVisible)

        PlayStoreStandIn.recordPurchase(RuntimeEnvironment.getApplication(), "com.welledor.ig.monthly")
        // The restart reads the recorded purchase, but hasActivePurchase may turn true only later,
        // hence the wait.
        initPremiumHelper()
        awaitMain { PremiumHelper.getInstance().hasActivePurchase().takeIf { it } }
        assertTrue(attachedManageSubscriptions().isVisible)
    }
}
