/*
 * Checks at runtime that an activity's premium offer theme attributes give enough contrast, and
 * throws IllegalStateException on the first pair that falls short. The internal entry point sends
 * a fixed list of content/background attribute pairs through the private check. That check
 * resolves both colors and an optional opacity from the activity theme, blends the content over
 * the background, and compares the relative-luminance ratio with a threshold chosen by content
 * type. The remaining helpers split colors into channels, compute luminance, and map attribute ids
 * back to names for error messages.
 */
package com.telriro.premiumhelper.util.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telriro.premiumhelper.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class RuntimeContrastChecker {
    private fun checkThemeContrastValidity(
        context: Context,
        @AttrRes contentColorAttr: Int,
        @AttrRes backgroundColorAttr: Int,
        @AttrRes contentAlphaAttr: Int? = null,
        contentType: ContrastContentType,
    ) {
        // Ratios run from 1 (identical colors) to 21 (black against white).
        val requiredContrast = when (contentType) {
            ContrastContentType.NORMAL_TEXT -> 4.5
            ContrastContentType.LARGE_TEXT -> 3.0
            ContrastContentType.NON_TEXT_UI -> 3.0
        }

        val contentColor = resolveColorFromResources(context, contentColorAttr)
        var backgroundColor = resolveColorFromResources(context, backgroundColorAttr)
        // Without an opacity attribute the content is treated as fully opaque.
        val contentAlpha = contentAlphaAttr?.let {
            resolveOpacityFromResources(context, contentAlphaAttr)
        } ?: 1f

        // A CTA button color that resolves to 0 is replaced by the library's ph_cta_color before
        // measuring.
        if (backgroundColor == 0 && backgroundColorAttr == com.telriro.premiumhelper.R.attr.premium_offer_cta_button_color) {
            backgroundColor = ContextCompat.getColor(context, R.color.ph_cta_color)
        }

        // Example: white content at opacity 0.5 over black blends to 0.5 per channel, giving
        // luminance about 0.214 and a ratio of (0.214 + 0.05) / 0.05 ≈ 5.3, which passes even the
        // 4.5 threshold.
        val contrast = computeContrast(contentColor, backgroundColor, contentAlpha)

        if (contrast < requiredContrast) {
            throw IllegalStateException(
                "Contrast ratio $contrast too low between the " +
                        "content: ${getAttrName(contentColorAttr)} and the background: ${
                            getAttrName(
                                backgroundColorAttr
                            )
                        }. Content alpha: $contentAlpha"
            )
        }
    }

    /**
     * Mixes the content linearly into the background by alpha1 in sRGB channel space, then forms
     * (lighter + 0.05) / (darker + 0.05), so argument order does not change the result. The alpha
     * bytes inside the color ints play no part.
     */
    private fun computeContrast(color1: Int, color2: Int, alpha1: Float): Double {
        val (r1, g1, b1) = extractRgb(color1)
        val (r2, g2, b2) = extractRgb(color2)

        // Blend color1 with given alpha
        val blendedR = alpha1 * r1 + (1 - alpha1) * r2
        val blendedG = alpha1 * g1 + (1 - alpha1) * g2
        val blendedB = alpha1 * b1 + (1 - alpha1) * b2

        val l1 = luminance(blendedR, blendedG, blendedB)
        val l2 = luminance(r2, g2, b2)
        return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
    }

    /**
     * Scales each channel to 0..1 and discards the top byte, so 0x80FF0000 gives (1.0, 0.0, 0.0).
     */
    private fun extractRgb(color: Int): Triple<Double, Double, Double> {
        val r = ((color shr 16) and 0xFF) / 255.0
        val g = ((color shr 8) and 0xFF) / 255.0
        val b = (color and 0xFF) / 255.0
        return Triple(r, g, b)
    }

    /**
     * Linearizes each channel (a linear segment at or below 0.03928, a 2.4 power curve above) and
     * weights them so that white is 1.0 and black is 0.
     */
    private fun luminance(r: Double, g: Double, b: Double): Double {
        fun channel(c: Double): Double = if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        return 0.2126 * channel(r) + 0.7152 * channel(g) + 0.0722 * channel(b)
    }

    private fun getAttrName(attrResId: Int): String? {
        // Scans every static field of the generated R.attr class by reflection. It only makes
        // messages readable, and null means no field matched the id.
        val fields = R.attr::class.java.fields
        for (field in fields) {
            val value = field.getInt(null)
            if (value == attrResId) {
                return field.name
            }
        }
        return null // No matching attr found
    }

    private fun resolveColorFromResources(context: Context, @AttrRes attrResId: Int): Int {
        val typedValue = TypedValue()
        // resolveRefs=true follows attribute references; false means the theme lacks the attribute
        // entirely, which is reported as IllegalArgumentException rather than read as a zero
        // color.
        if (!context.theme.resolveAttribute(attrResId, typedValue, true)) {
            throw IllegalArgumentException("Attribute not found in theme: ${getAttrName(attrResId)}")
        }

        // Если цвет задан через ресурс — разрешаем его
        if (typedValue.resourceId != 0) {
            // The single-argument getColor resolves the referenced color resource without a theme.
            return context.resources.getColor(typedValue.resourceId)
        }

        // Иначе это реальный цвет — возвращаем напрямую
        return typedValue.data
    }

    @Suppress("SameParameterValue")
    private fun resolveOpacityFromResources(context: Context, @AttrRes attrResId: Int): Float {
        val typedValue = TypedValue()
        if (!context.theme.resolveAttribute(attrResId, typedValue, true)) {
            throw IllegalArgumentException("Attribute not found in theme: ${getAttrName(attrResId)}")
        }

        // Floats and fractions are returned as written, and integers are converted without
        // scaling, so an integer 1 means fully opaque.
        return when (typedValue.type) {
            TypedValue.TYPE_FLOAT -> {
                // Прямое float значение (например, 0.5f)
                typedValue.float
            }

            TypedValue.TYPE_FRACTION -> {
                // Дробь с base и pbase, равными 1f
                typedValue.getFraction(1f, 1f)
            }

            TypedValue.TYPE_INT_DEC, TypedValue.TYPE_INT_HEX -> {
                // Целое значение возвращается как есть
                val intValue = typedValue.data
                intValue.toFloat()
            }

            TypedValue.TYPE_DIMENSION -> {
                // Размер не подходит для прозрачности
                throw IllegalArgumentException("Attribute is dimension; expected fraction or float.")
            }

            else -> {
                throw IllegalArgumentException("Unsupported type for opacity: ${typedValue.type}")
            }
        }
    }

    /**
     * Runs the eight checks in order. The first failing pair throws, so later pairs are not
     * evaluated until it passes. Two of the pairs scale their content by
     * premium_offer_secondary_text_opacity.
     */
    internal fun checkThemeContrastValidity(
        context: AppCompatActivity,
    ) {
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_cta_button_text_color,
            com.telriro.premiumhelper.R.attr.premium_offer_cta_button_color,
            contentType = ContrastContentType.NORMAL_TEXT
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_close_button_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            com.telriro.premiumhelper.R.attr.premium_offer_close_button_opacity,
            ContrastContentType.NON_TEXT_UI
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_header_logo_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            contentType = ContrastContentType.NON_TEXT_UI
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_primary_text_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            contentType = ContrastContentType.LARGE_TEXT
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_primary_text_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            com.telriro.premiumhelper.R.attr.premium_offer_secondary_text_opacity,
            ContrastContentType.NORMAL_TEXT
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_feature_icon_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            contentType = ContrastContentType.NON_TEXT_UI
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_primary_text_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            contentType = ContrastContentType.NORMAL_TEXT
        )
        checkThemeContrastValidity(
            context,
            com.telriro.premiumhelper.R.attr.premium_offer_countdown_text_color,
            com.telriro.premiumhelper.R.attr.premium_offer_background_color,
            com.telriro.premiumhelper.R.attr.premium_offer_secondary_text_opacity,
            ContrastContentType.LARGE_TEXT
        )
    }

    /**
     * Selects the required contrast threshold in the private check.
     */
    private enum class ContrastContentType {
        NORMAL_TEXT,
        LARGE_TEXT,
        NON_TEXT_UI
    }
}
