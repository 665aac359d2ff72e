/*
 * A settings item that opens the manage-subscriptions screen when tapped, and is visible only to
 * premium users when the configuration flag for it is on.
 */
package com.telriro.premiumhelper.ui.preferences.common

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.preferences.PremiumPreference

class ManageSubscriptionsPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PremiumPreference(context, attrs) {

    init {
        // The lock icon is off because updateVisibility keeps this item hidden from anyone who is
        // not premium.
        preferenceHelper.setShowLockIcon(false)
        onPreferenceClickListener = Preference.OnPreferenceClickListener {
            PremiumHelper.getInstance().settingsApi.openManageSubscriptionsScreen(context)
            // Returning true marks the click as handled.
            true
        }
    }

    override fun updateVisibility(isPremium: Boolean) {
        val config = PremiumHelper.getInstance().configuration
        val showItem = config.get(BuildConfig.PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM)
        // Both conditions must hold; a premium user still sees nothing if the configuration flag
        // is off.
        isVisible = isPremium && showItem
    }
}
