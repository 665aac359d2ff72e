/*
 * Holds the rate button's colour resources. DEFAULT_STYLE fills all three from the library's
 * colours and is the style RateBarDialog uses.
 */
package com.telriro.premiumhelper.ui.rate

import androidx.annotation.ColorRes
import com.telriro.premiumhelper.R

object RateDialogConfiguration {

    /**
     * The colours of the dialog's rate button.
     */
    data class RateBarDialogStyle(
        @ColorRes val buttonColor: Int,
        @ColorRes val disabledButtonColor: Int? = null,
        @ColorRes val pressedButtonColor: Int? = null
    )

    val DEFAULT_STYLE = RateBarDialogStyle(R.color.ph_cta_color, R.color.rate_us_cta_btn_disabled, R.color.ph_cta_pressed_color)
}
