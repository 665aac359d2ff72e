/*
 * Builds the button backgrounds and color lists for the rate bar dialog from a RateBarDialogStyle.
 * createEnabledDrawable makes a rounded rectangle filled with the style's button color. The
 * disabled and ripple variants both start from that shape: the disabled one recolors it, and the
 * ripple one wraps it with a pressed, enabled and disabled color list. Colors missing from the
 * given style come from a default style. The class holds no state, so each call returns new
 * drawables.
 */
package com.telriro.premiumhelper.ui.rate

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.telriro.premiumhelper.R

class RateBarButtonStyleHelper {
    private fun createEnabledDrawable(
        context: Context,
        style: RateDialogConfiguration.RateBarDialogStyle
    ): GradientDrawable {
        return GradientDrawable().apply {
            // For example, getPx(8) at a display density of 2.75 gives 22 px.
            cornerRadius = getPx(ROUND_CORNER_RADIUS).toFloat()
            setColor(
                ContextCompat.getColor(context, style.buttonColor),
            )
        }
    }

    private fun getPx(px: Int): Int {
        // Reads the system display density rather than the context's and truncates the result, so
        // 8 * 1.5 = 12 but 8 * 1.33 = 10.
        return (px * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * ColorStateList uses the first state set that matches. Pressed is checked before enabled, and
     * the empty set last catches every other case, which here means disabled.
     */
    private fun getRippleColorSelector(
        @ColorInt normalColor: Int,
        @ColorInt pressedColor: Int,
        @ColorInt disabledColor: Int
    ): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf()
        ),
        intArrayOf(pressedColor, normalColor, disabledColor)
    )

    fun createButtonColorSelector(context: Context, @ColorRes colorRes: Int): ColorStateList {
        val color = ContextCompat.getColor(context, colorRes)
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled),
            ),
            intArrayOf(
                color.let {
                    // Keeps the RGB of the resolved color but replaces its alpha with 176 of 255
                    // (about 69% opacity) for the disabled state.
                    Color.argb(176, Color.red(it), Color.green(it), Color.blue(it))
                },
                color
            ),
        )
    }

    fun createDisabledDrawable(
        context: Context,
        style: RateDialogConfiguration.RateBarDialogStyle
    ): Drawable =
        createEnabledDrawable(context, style).apply {
            setColor(
                ContextCompat.getColor(
                    context,
                    style.disabledButtonColor ?: R.color.rate_us_cta_btn_disabled
                )
            )
        }

    fun createRippleDrawable(
        context: Context,
        style: RateDialogConfiguration.RateBarDialogStyle,
        defaultRateBarStyle: RateDialogConfiguration.RateBarDialogStyle
    ): RippleDrawable {
        // The normal color always comes from the default style's buttonColor, while the drawable's
        // fill uses the given style's color.
        val normalColor = ContextCompat.getColor(context, defaultRateBarStyle.buttonColor)
        val pressedColor = style.pressedButtonColor?.let {
            ContextCompat.getColor(context, it)
        } ?: ContextCompat.getColor(context, defaultRateBarStyle.pressedButtonColor!!)
        // This holds a color resource id, not a color; it is resolved in the
        // getRippleColorSelector call below.
        val disabledColor = style.disabledButtonColor ?: defaultRateBarStyle.disabledButtonColor!!
        return RippleDrawable(
            getRippleColorSelector(
                normalColor = normalColor,
                pressedColor = pressedColor,
                disabledColor = ContextCompat.getColor(context, disabledColor)
            ),
            createEnabledDrawable(context, style),
            null
        )
    }

    companion object {
        /**
         * A size in dp, converted to pixels by getPx.
         */
        private const val ROUND_CORNER_RADIUS = 8
    }
}
