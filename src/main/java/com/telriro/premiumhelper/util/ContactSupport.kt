/*
 * Picks the support address from the purchase state and starts ContactSupportActivity with that
 * address as an extra.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.content.Intent
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.support.ContactSupportActivity

object ContactSupport {

    /**
     * Opens the support screen, which writes to vipEmail when the user is premium and one is
     * given, else to email. Without arguments both come from the configuration.
     */
    @JvmOverloads
    fun sendEmail(
        activity: Activity,
        email: String = PremiumHelper.getInstance().configuration.get(BuildConfig.PH_SUPPORT_EMAIL),
        vipEmail: String? = PremiumHelper.getInstance().configuration.get(BuildConfig.PH_SUPPORT_VIP_EMAIL)
    ) {
        // A VIP address is used only if it is non-blank and the user has an active purchase. A
        // blank vipEmail, or no active purchase, falls back to email.
        val address = vipEmail?.takeIf { it.isNotBlank() && PremiumHelper.getInstance().hasActivePurchase() } ?: email
        activity.startActivity(
            Intent(activity, ContactSupportActivity::class.java).putExtra(ContactSupportActivity.EXTRA_EMAIL, address)
        )
    }
}
