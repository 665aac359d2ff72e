package com.evritec.composeremote.component

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

// Values written as "{name}" are looked up in the "variables" map before use.
@Suppress("ComplexMethod")
private fun parseTextStyle(textStyleMap: Map<String, Any?>, isDarkTheme: Boolean): TextStyleParams {
    // Every property below follows the same steps. Read the raw value, resolve a "{name}" template
    // from "variables", narrow it to the expected type with as?, then pass it through
    // withVariables. A miss at any step leaves that one property null and does not stop the
    // others.
    val colorKey = "color"
    // Only the read of the key is guarded. A failure is printed and the value becomes null. The
    // variable lookup and casts below are outside this guard.
    val colorTemplate = runCatching {
        textStyleMap[colorKey]
    }.onFailure {
        println("Error: ${it.message} - $colorKey")
    }.getOrNull()
    // A template is a string that both starts with "{" and ends with "}". Such a string has at
    // least two characters, so substring(1, length - 1) stays in range.
    val colorTemplateWithVariables = if (
        colorTemplate is String && colorTemplate.startsWith("{") && colorTemplate.endsWith("}")
    ) {
        val variable = colorTemplate.substring(1, colorTemplate.length - 1)
        val colorInTemplate = if (variable.contains("#")) {
            // A name containing "#" takes the nested path, and that path needs "variables" to be a
            // map. The cast here is unchecked, so a missing or non-map "variables" throws out of
            // this function. The plain path below falls back to an empty map instead. Every
            // property repeats this split.
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        // A variable that resolves to something other than a String, such as a number, gives a
        // null color rather than an error.
        colorInTemplate as? String
    } else {
        colorTemplate as? String
    }
    // None of the keys in this function start with "gradient", so false is passed for every
    // property.
    val color = colorTemplateWithVariables?.withVariables(textStyleMap, colorKey.startsWith("gradient"))

    val fontSizeKey = "fontSize"
    val fontSizeTemplate = runCatching {
        textStyleMap[fontSizeKey]
    }.onFailure {
        println("Error: ${it.message} - $fontSizeKey")
    }.getOrNull()
    // Numeric properties accept only a Number, directly or through a variable. For example, 16
    // becomes 16f and later 16.sp. The string "16" without braces becomes null, because it is not
    // a template and is not a Number.
    val fontSizeTemplateWithVariables = if (
        fontSizeTemplate is String && fontSizeTemplate.startsWith("{") && fontSizeTemplate.endsWith("}")
    ) {
        val variable = fontSizeTemplate.substring(1, fontSizeTemplate.length - 1)
        val fontSizeVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (fontSizeVal as? Number)?.toFloat()
    } else (fontSizeTemplate as? Number)?.toFloat()
    val fontSize = fontSizeTemplateWithVariables?.withVariables(textStyleMap, fontSizeKey.startsWith("gradient"))

    val fontWeightKey = "fontWeight"
    val fontWeightTemplate = runCatching {
        textStyleMap[fontWeightKey]
    }.onFailure {
        println("Error: ${it.message} - $fontWeightKey")
    }.getOrNull()
    val fontWeightTemplateWithVariables = if (
        fontWeightTemplate is String && fontWeightTemplate.startsWith("{") && fontWeightTemplate.endsWith("}")
    ) {
        val variable = fontWeightTemplate.substring(1, fontWeightTemplate.length - 1)
        val fontWeightVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontWeightVal as? String
    } else fontWeightTemplate as? String
    val fontWeight = fontWeightTemplateWithVariables?.withVariables(textStyleMap, fontWeightKey.startsWith("gradient"))

    val fontStyleKey = "fontStyle"
    val fontStyleTemplate = runCatching {
        textStyleMap[fontStyleKey]
    }.onFailure {
        println("Error: ${it.message} - $fontStyleKey")
    }.getOrNull()
    val fontStyleTemplateWithVariables = if (
        fontStyleTemplate is String && fontStyleTemplate.startsWith("{") && fontStyleTemplate.endsWith("}")
    ) {
        val variable = fontStyleTemplate.substring(1, fontStyleTemplate.length - 1)
        val fontStyleVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontStyleVal as? String
    } else fontStyleTemplate as? String
    val fontStyle = fontStyleTemplateWithVariables?.withVariables(textStyleMap, fontStyleKey.startsWith("gradient"))

    val fontSynthesisKey = "fontSynthesis"
    val fontSynthesisTemplate = runCatching {
        textStyleMap[fontSynthesisKey]
    }.onFailure {
        println("Error: ${it.message} - $fontSynthesisKey")
    }.getOrNull()
    val fontSynthesisTemplateWithVariables = if (
        fontSynthesisTemplate is String && fontSynthesisTemplate.startsWith("{") && fontSynthesisTemplate.endsWith("}")
    ) {
        val variable = fontSynthesisTemplate.substring(1, fontSynthesisTemplate.length - 1)
        val fontSynthesisVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontSynthesisVal as? String
    } else fontSynthesisTemplate as? String
    val fontSynthesis = fontSynthesisTemplateWithVariables?.withVariables(
        textStyleMap,
        fontSynthesisKey.startsWith("gradient")
    )

    val letterSpacingKey = "letterSpacing"
    val letterSpacingTemplate = runCatching {
        textStyleMap[letterSpacingKey]
    }.onFailure {
        println("Error: ${it.message} - $letterSpacingKey")
    }.getOrNull()
    val letterSpacingTemplateWithVariables = if (
        letterSpacingTemplate is String && letterSpacingTemplate.startsWith("{") && letterSpacingTemplate.endsWith("}")
    ) {
        val variable = letterSpacingTemplate.substring(1, letterSpacingTemplate.length - 1)
        val letterSpacingVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (letterSpacingVal as? Number)?.toFloat()
    } else (letterSpacingTemplate as? Number)?.toFloat()
    val letterSpacing = letterSpacingTemplateWithVariables?.withVariables(
        textStyleMap,
        letterSpacingKey.startsWith("gradient")
    )
    // The float is later used as the BaselineShift multiplier. For example, 0.5 gives
    // BaselineShift(0.5f), the same value as BaselineShift.Superscript.
    val baselineShiftKey = "baselineShift"
    val baselineShiftTemplate = runCatching {
        textStyleMap[baselineShiftKey]
    }.onFailure {
        println("Error: ${it.message} - $baselineShiftKey")
    }.getOrNull()
    val baselineShiftTemplateWithVariables = if (
        baselineShiftTemplate is String && baselineShiftTemplate.startsWith("{") && baselineShiftTemplate.endsWith("}")
    ) {
        val variable = baselineShiftTemplate.substring(1, baselineShiftTemplate.length - 1)
        val baselineShiftVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (baselineShiftVal as? Number)?.toFloat()
    } else (baselineShiftTemplate as? Number)?.toFloat()
    val baselineShift = baselineShiftTemplateWithVariables?.withVariables(
        textStyleMap,
        baselineShiftKey.startsWith("gradient")
    )

    // Like color, the background string is resolved against isDarkTheme only when the result is
    // built.
    val backgroundKey = "background"
    val backgroundTemplate = runCatching {
        textStyleMap[backgroundKey]
    }.onFailure {
        println("Error: ${it.message} - $backgroundKey")
    }.getOrNull()
    val backgroundTemplateWithVariables = if (
        backgroundTemplate is String && backgroundTemplate.startsWith("{") && backgroundTemplate.endsWith("}")
    ) {
        val variable = backgroundTemplate.substring(1, backgroundTemplate.length - 1)
        val backgroundVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        backgroundVal as? String
    } else backgroundTemplate as? String
    val background = backgroundTemplateWithVariables?.withVariables(
        textStyleMap,
        backgroundKey.startsWith("gradient")
    )

    val textDecorationKey = "textDecoration"
    val textDecorationTemplate = runCatching {
        textStyleMap[textDecorationKey]
    }.onFailure {
        println("Error: ${it.message} - $textDecorationKey")
    }.getOrNull()
    val textDecorationTemplateWithVariables = if (
        textDecorationTemplate is String && textDecorationTemplate.startsWith("{") && textDecorationTemplate.endsWith("}")
    ) {
        val variable = textDecorationTemplate.substring(1, textDecorationTemplate.length - 1)
        val textDecorationVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textDecorationVal as? String
    } else textDecorationTemplate as? String
    val textDecoration = textDecorationTemplateWithVariables?.withVariables(
        textStyleMap,
        textDecorationKey.startsWith("gradient")
    )

    val shadowKey = "shadow"
    val shadowTemplate = runCatching {
        textStyleMap[shadowKey]
    }.onFailure {
        println("Error: ${it.message} - $shadowKey")
    }.getOrNull()
    // The shadow must be a map, either given directly or held in the referenced variable. Any
    // string that is not a template gives no shadow.
    val shadowTemplateWithVariables = if (
        shadowTemplate is String && shadowTemplate.startsWith("{") && shadowTemplate.endsWith("}")
    ) {
        val variable = shadowTemplate.substring(1, shadowTemplate.length - 1)
        val shadowVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        shadowVal as? Map<String, Any?>
    } else shadowTemplate as? Map<String, Any?>
    val shadow = shadowTemplateWithVariables?.withVariables(
        textStyleMap,
        shadowKey.startsWith("gradient")
    )

    val textAlignKey = "textAlign"
    val textAlignTemplate = runCatching {
        textStyleMap[textAlignKey]
    }.onFailure {
        println("Error: ${it.message} - $textAlignKey")
    }.getOrNull()
    val textAlignTemplateWithVariables = if (
        textAlignTemplate is String && textAlignTemplate.startsWith("{") && textAlignTemplate.endsWith("}")
    ) {
        val variable = textAlignTemplate.substring(1, textAlignTemplate.length - 1)
        val textAlignVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textAlignVal as? String
    } else textAlignTemplate as? String
    val textAlign = textAlignTemplateWithVariables?.withVariables(
        textStyleMap,
        textAlignKey.startsWith("gradient")
    )

    val textDirectionKey = "textDirection"
    val textDirectionTemplate = runCatching {
        textStyleMap[textDirectionKey]
    }.onFailure {
        println("Error: ${it.message} - $textDirectionKey")
    }.getOrNull()
    val textDirectionTemplateWithVariables = if (
        textDirectionTemplate is String && textDirectionTemplate.startsWith("{") && textDirectionTemplate.endsWith("}")
    ) {
        val variable = textDirectionTemplate.substring(1, textDirectionTemplate.length - 1)
        val textDirectionVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textDirectionVal as? String
    } else textDirectionTemplate as? String
    val textDirection = textDirectionTemplateWithVariables?.withVariables(
        textStyleMap,
        textDirectionKey.startsWith("gradient")
    )

    val lineHeightKey = "lineHeight"
    val lineHeightTemplate = runCatching {
        textStyleMap[lineHeightKey]
    }.onFailure {
        println("Error: ${it.message} - $lineHeightKey")
    }.getOrNull()
    val lineHeightTemplateWithVariables = if (
        lineHeightTemplate is String && lineHeightTemplate.startsWith("{") && lineHeightTemplate.endsWith("}")
    ) {
        val variable = lineHeightTemplate.substring(1, lineHeightTemplate.length - 1)
        val lineHeightVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (lineHeightVal as? Number)?.toFloat()
    } else (lineHeightTemplate as? Number)?.toFloat()
    val lineHeight = lineHeightTemplateWithVariables?.withVariables(
        textStyleMap,
        lineHeightKey.startsWith("gradient")
    )

    val fontFamilyKey = "fontFamily"
    val fontFamilyTemplate = runCatching {
        textStyleMap[fontFamilyKey]
    }.onFailure {
        println("Error: ${it.message} - $fontFamilyKey")
    }.getOrNull()
    val fontFamilyTemplateWithVariables = if (
        fontFamilyTemplate is String && fontFamilyTemplate.startsWith("{") && fontFamilyTemplate.endsWith("}")
    ) {
        val variable = fontFamilyTemplate.substring(1, fontFamilyTemplate.length - 1)
        val fontFamilyVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as Map<String, Any?>, variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontFamilyVal as? String
    } else fontFamilyTemplate as? String
    // fontFamily is passed on as the resolved string. No mapping to a font family happens here.
    val fontFamilyVal = fontFamilyTemplateWithVariables?.withVariables(
        textStyleMap,
        fontFamilyKey.startsWith("gradient")
    )

    // Name matching in the when blocks is exact and case-sensitive. fontSynthesis accepts only
    // "Weight", "All", "None" and "Style". textDirection accepts only "Ltr" and "Rtl". Any other
    // value, including lowercase spellings, maps to null.
    return TextStyleParams(
            color = color?.resolveColor(isDarkTheme),
            fontSize = fontSize?.sp,
            fontWeight = parseFontWeight(fontWeight),
            fontStyle = parseFontStyle(fontStyle),
            fontSynthesis = when (fontSynthesis) {
                "Weight" -> FontSynthesis.Weight
                "All" -> FontSynthesis.All
                "None" -> FontSynthesis.None
                "Style" -> FontSynthesis.Style
                else -> null
            },
            letterSpacing = letterSpacing?.sp,
            baselineShift = baselineShift?.let { BaselineShift(it) },
            background = background?.resolveColor(isDarkTheme),
            textDecoration = parseTextDecoration(textDecoration),
            shadow = shadow?.let { shadowParams ->
                val shadowColor = shadowParams["color"]?.toString()
                // Offsets and blur go through toString(), so numbers and numeric strings are both
                // accepted. For example, offsetX 2 or "2" both give 2f. Missing or unparsable
                // values fall back to 0f.
                val offsetX = shadowParams["offsetX"]?.toString()?.toFloatOrNull() ?: 0f
                val offsetY = shadowParams["offsetY"]?.toString()?.toFloatOrNull() ?: 0f
                val blurRadius = shadowParams["blurRadius"]?.toString()?.toFloatOrNull() ?: 0f

                // Without a "color" entry the whole shadow is null, even when offsets or blur are
                // given.
                shadowColor?.let {
                    Shadow(
                        color = it.resolveColor(isDarkTheme),
                        offset = Offset(offsetX, offsetY),
                        blurRadius = blurRadius
                    )
                }
            },
            textAlign = parseTextAlign(textAlign),
            textDirection = when (textDirection) {
                "Ltr" -> TextDirection.Ltr
                "Rtl" -> TextDirection.Rtl
                else -> null
            },
            lineHeight = lineHeight?.sp,
            fontFamily = fontFamilyVal
        )
}
