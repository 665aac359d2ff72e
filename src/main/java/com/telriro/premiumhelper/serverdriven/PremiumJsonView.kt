/*
 * Shows a server-supplied layout with the price text injected as a local variable, and maps the
 * layout's click ids to native close and call-to-action callbacks, which get the hosting activity
 * from the composition.
 */
package com.telriro.premiumhelper.serverdriven

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import com.evritec.composeremote.component.DynamicLayoutWithVariables
import com.evritec.composeremote.component.LayoutWithVariables
import com.evritec.composeremote.component.ProvideClickHandler
import com.evritec.composeremote.utils.putMapValue

/**
 * Key under which the price text is passed to the layout's locals.
 */
const val LOCAL_PRICE_TEXT = "pricing_text"
@Composable
fun PremiumJsonView(
    layoutWithVariables: LayoutWithVariables,
    priceText: String,
    onCloseButtonClick: () -> Unit,
    onCtaButtonClick: (Activity) -> Unit,
) {
    // This may be null outside an activity, and then the call-to-action click does nothing.
    val activity = LocalActivity.current
    
    // Maps click ids coming from the layout to the native callbacks
    ProvideClickHandler(
        { clickId ->
            when (clickId) {
                "close_click" -> {
                    onCloseButtonClick()
                }
                "button_click" -> {
                    activity?.let { onCtaButtonClick(it) }
                }
            }
        }
    ) {
        // The layout can reach this map under the "locals" key, so it can show the price as
        // pricing_text.
        val extraVariables = buildMap<String, Any> {
            putMapValue(LOCAL_PRICE_TEXT to priceText)
        }
        
        DynamicLayoutWithVariables(
            layoutWithVariables,
            mapOf("locals" to extraVariables)
        )
    }
}
