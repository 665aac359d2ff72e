// Stand-in for Google's User Messaging Platform (consent): no consent service runs here. Consent is required where
// the device's region is in the EEA, the UK or Switzerland; the form is a plain dialog and the answer is kept on the device.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.util.Locale

class FormError private constructor()

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation internal constructor(private val context: Context) {
    object ConsentStatus {
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    private val prefs = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)

    /**
     * The region comes from the first configured locale's country, or the default locale's when
     * that country is empty; Google's service decides the region itself rather than from device
     * settings.
     */
    private val isRegionRequiringConsent
        get() = context.resources.configuration.locales[0].country.ifEmpty { Locale.getDefault().country } in CONSENT_REGIONS

    /**
     * The status is known here before any update call; Google's reports UNKNOWN until
     * requestConsentInfoUpdate succeeds.
     */
    val consentStatus: Int
        get() = when {
            !isRegionRequiringConsent -> ConsentStatus.NOT_REQUIRED
            prefs.contains(KEY_CONSENT) -> ConsentStatus.OBTAINED
            else -> ConsentStatus.REQUIRED
        }

    val privacyOptionsRequirementStatus
        get() = if (isRegionRequiringConsent) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        // The params are ignored and onFailure is never called; Google's update can fail.
        activity.window.decorView.post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    internal fun showForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        fun answer(personalised: Boolean) {
            prefs.edit().putBoolean(KEY_CONSENT, personalised).apply()
            listener.onConsentFormDismissed(null)
        }
        AlertDialog.Builder(activity)
            .setTitle("Personalised ads")
            .setMessage("May this app and its partners use your data to personalise the ads you see?")
            .setPositiveButton("Consent") { _, _ -> answer(true) }
            .setNegativeButton("Do not consent") { _, _ -> answer(false) }
            .setCancelable(false)
            .show()
    }

    private companion object {
        const val KEY_CONSENT = "personalised_ads"
        val CONSENT_REGIONS = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU",
            "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
        )
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) info.showForm(activity, listener)
        else listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        getConsentInformation(activity).showForm(activity, listener)
    }
}
