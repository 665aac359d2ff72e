/*
 * Exposes a constant flag for callers to check and a dialog that inflates its own layout.
 * Confirming opens the secret settings screen through the premium helper's settings API, and
 * cancelling only dismisses the dialog.
 */
package com.telriro.premiumhelper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telriro.premiumhelper.databinding.PhReviewBypassDialogBinding

/**
 * The store reviewers' way to the testers' tools. It is off in this app, and where on it still
 * leads only through the testers' check of the secret settings.
 */
object ReviewBypassManager {

    /**
     * Fixed at false; nothing here changes it.
     */
    val isFeatureEnabled = false

    fun showDialog(activity: AppCompatActivity) {
        val binding = PhReviewBypassDialogBinding.inflate(activity.layoutInflater)
        AlertDialog.Builder(activity)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ -> PremiumHelper.getInstance().settingsApi.openSecretSettingActivity(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
