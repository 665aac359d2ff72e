/*
 * One-shot actions the rate bar view model sends to its UI: open the store, contact support, or
 * finish with the rate UI that was used.
 */
package com.telriro.premiumhelper.ui.rate

sealed class RateBarEvent {
    data class SendToGooglePlay(val withDelay: Boolean = false) : RateBarEvent()
    data class SendToSupport(val supportEmail: String, val supportVipEmail: String) : RateBarEvent()
    data class FlowCompleted(val rateUi: RateHelper.RateUi) : RateBarEvent()
}
