/*
 * Gates a preference on the purchase status from PremiumHelper. The status is read once on attach
 * to set the icon and visibility. It is read again on each click to choose between the normal
 * click and the premium offering.
 */
package com.telriro.premiumhelper.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import com.telriro.premiumhelper.PremiumHelper

/**
 * A setting for premium users: a free user sees it with a lock icon, and a click opens the premium
 * offering instead. Subclasses change when it shows through [updateVisibility], called with the
 * purchase status when the preference is attached.
 */
open class PremiumPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs) {

    protected val preferenceHelper = PreferenceHelper()

    inner class PreferenceHelper {
        private var showLockIcon = true

        fun setShowLockIcon(show: Boolean) {
            showLockIcon = show
        }

        internal fun update(isPremium: Boolean) {
            // A premium user gets icon 0, which clears it. After setShowLockIcon(false) the icon
            // is left untouched either way.
            if (showLockIcon) setIcon(if (isPremium) 0 else android.R.drawable.ic_lock_lock)
        }
    }

    override fun onAttached() {
        super.onAttached()
        val isPremium = PremiumHelper.getInstance().hasActivePurchase()
        preferenceHelper.update(isPremium)
        updateVisibility(isPremium)
    }

    override fun performClick(view: View) {
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            super.performClick(view)
        } else {
            // The preference key is passed as the offering's source, or "preferences" when the
            // preference has no key.
            PremiumHelper.getInstance().premiumRouteApi.showPremiumOffering(context, key ?: "preferences")
        }
    }

    protected open fun updateVisibility(isPremium: Boolean) = Unit
}
