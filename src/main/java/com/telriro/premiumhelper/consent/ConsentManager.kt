/*
 * Wraps the consent SDK. gatherConsent refreshes the consent status and shows the form if needed,
 * showPrivacyOptionsForm lets the user change the choice later, and both record the final status
 * in a state flow. waitForConsentResult suspends on that flow until a not-required or obtained
 * status is recorded, so callers can await gathering that was started elsewhere. Any other status
 * sets the flow back to null, so waiters keep waiting.
 */
package com.telriro.premiumhelper.consent

import android.app.Activity
import android.app.Application
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The outcome of asking for consent: not needed where the user lives, or given by the user.
 */
sealed interface ConsentResult {
    data object NotRequired : ConsentResult
    data object Obtained : ConsentResult
}

/**
 * Asks for the user's consent to data use where the law needs it, through the consent SDK.
 */
class ConsentManager(application: Application) {

    private val consentInformation = UserMessagingPlatform.getConsentInformation(application)

    /**
     * Null until a known status is recorded. A StateFlow keeps only the latest value, so a caller
     * that starts waiting late sees it at once.
     */
    private val consentResult = MutableStateFlow<ConsentResult?>(null)

    val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Updates the consent information and shows the consent form when consent is still needed,
     * then calls onDone, also when the update failed.
     */
    fun gatherConsent(activity: Activity, onDone: () -> Unit) {
        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    // The result is recorded before onDone runs, so anything onDone triggers
                    // already sees it. On the update-failure path nothing is recorded.
                    updateConsentResult()
                    onDone()
                }
            },
            { onDone() }
        )
    }

    /**
     * Shows the form where the user changes the choice; returns once it is closed.
     */
    suspend fun showPrivacyOptionsForm(activity: Activity) = suspendCancellableCoroutine { continuation ->
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            updateConsentResult()
            // The isActive check avoids resuming a continuation that was already cancelled.
            if (continuation.isActive) continuation.resume(Unit)
        }
    }

    /**
     * Waits until consent has been gathered.
     */
    suspend fun waitForConsentResult(): ConsentResult = consentResult.filterNotNull().first()

    private fun updateConsentResult() {
        consentResult.value = when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentResult.NotRequired
            ConsentInformation.ConsentStatus.OBTAINED -> ConsentResult.Obtained
            else -> null
        }
    }
}
