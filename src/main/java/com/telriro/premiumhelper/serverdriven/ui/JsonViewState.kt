/*
 * Only PremiumJsonViewState carries data: the layout, the price text, and the handlers for the
 * paywall's close and call-to-action buttons, the latter receiving the current activity.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Activity
import com.evritec.composeremote.component.LayoutWithVariables

/**
 * What the server-driven paywall shows: nothing yet, no layout, or the layout with its price.
 */
internal sealed interface JsonViewState {
    data object Loading : JsonViewState
    data object NoLayout : JsonViewState
    data class PremiumJsonViewState(
        val layout: LayoutWithVariables,
        val priceText: String,
        val onCloseButtonClick: () -> Unit,
        val onCtaButtonClick: (Activity) -> Unit
    ) : JsonViewState
}
