/*
 * Shows the star rating dialog under a fixed fragment tag, which isShowing looks up. It also reads
 * the stored rate intent to decide on happy-moment prompts.
 */
package com.telriro.premiumhelper.ui.rate

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.telriro.premiumhelper.Preferences

class RateHelper internal constructor(private val preferences: Preferences) {

    /**
     * How the user was asked for a rating.
     */
    enum class RateUi { DIALOG, NONE }

    fun isShowing(activity: AppCompatActivity) = activity.supportFragmentManager.findFragmentByTag(RateBarDialog.TAG) != null

    /**
     * A happy moment asks for a rating until the user has gone on to rate the app.
     */
    internal fun shouldShowOnHappyMoment() = preferences.get("rate_intent", "") != "positive"

    /**
     * @param theme a theme for the dialog; 0 or less for the library's
     */
    internal fun showRateDialog(fm: FragmentManager, source: String?, theme: Int = 0, onComplete: ((RateUi) -> Unit)? = null) {
        RateBarDialog.newInstance(source, theme).also { it.onComplete = onComplete }.show(fm, RateBarDialog.TAG)
    }
}
