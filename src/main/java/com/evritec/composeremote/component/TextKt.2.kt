package com.evritec.composeremote.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

// A value written as "{name}" is looked up in the node's "variables" map.
private fun extractSpanStyle(
    nodeMap: Map<String, Any?>?,
    isDarkTheme: Boolean
): SpanStyle? {
    // A missing node map gives no style at all, rather than a style with every field unspecified.
    if (nodeMap == null) return null

    val colorKey = "color"
    // A failing map lookup is logged and treated the same as an absent key, so one bad attribute
    // does not stop the others from resolving.
    val rawColor = runCatching { nodeMap[colorKey] }.getOrElse { e ->
        println("Error: ${e.message} - $colorKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(colorKey) }

    val color = if (rawColor is String && rawColor.startsWith("{") && rawColor.endsWith("}")) {
        // Strips the surrounding braces, so "{primary}" looks up "primary". A value of "{}" looks
        // up the empty name.
        val variableName = rawColor.substring(1, rawColor.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            // A name containing "#" goes to resolveNestedVariable, and this cast needs a
            // "variables" map on the node. It throws if that entry is missing or is not a map.
            // Plain names instead fall back to an empty map.
            val variables = nodeMap["variables"] as Map<String, Any?>
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        // Only a String survives this step. A color given as a number or another non-string type
        // becomes null, and the span color stays Unspecified.
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, colorKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawColor is Number) rawColor.toFloat() as String else rawColor as? String
            Double::class -> if (rawColor is Number) rawColor.toDouble() as String else rawColor as? String
            Int::class -> if (rawColor is Number) rawColor.toInt() as String else rawColor as? String
            Long::class -> if (rawColor is Number) rawColor.toLong() as String else rawColor as? String
            else -> rawColor as? String
        }
        temp?.let { withVariables(it, nodeMap, colorKey.startsWith("gradient")) }
    }

    val fontSizeKey = "fontSize"
    val rawFontSize = runCatching { nodeMap[fontSizeKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontSizeKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontSizeKey) }

    // Braces mark a variable reference. Any other value is used as the literal font size.
    val fontSize = if (rawFontSize is String && rawFontSize.startsWith("{") && rawFontSize.endsWith("}")) {
        val variableName = rawFontSize.substring(1, rawFontSize.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as Map<String, Any?>
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        // Any numeric value becomes a Float here, so an Int 14 or a Double 14.0 both end up as
        // 14f. That is then applied as 14.sp. A string such as "14" is not parsed and yields no
        // font size.
        val temp: Float? = when (Float::class) {
            Float::class -> (variableValue as? Number)?.toFloat() ?: (variableValue as? Float)
            Double::class -> if (variableValue is Number) variableValue.toDouble() as Float else variableValue as? Float
            Int::class -> if (variableValue is Number) variableValue.toInt() as Float else variableValue as? Float
            Long::class -> if (variableValue is Number) variableValue.toLong() as Float else variableValue as? Float
            else -> variableValue as? Float
        }
        temp?.let { withVariables(it, nodeMap, fontSizeKey.startsWith("gradient")) }
    } else {
        val temp: Float? = when (Float::class) {
            Float::class -> (rawFontSize as? Number)?.toFloat() ?: (rawFontSize as? Float)
            Double::class -> if (rawFontSize is Number) rawFontSize.toDouble() as Float else rawFontSize as? Float
            Int::class -> if (rawFontSize is Number) rawFontSize.toInt() as Float else rawFontSize as? Float
            Long::class -> if (rawFontSize is Number) rawFontSize.toLong() as Float else rawFontSize as? Float
            else -> rawFontSize as? Float
        }
        temp?.let { withVariables(it, nodeMap, fontSizeKey.startsWith("gradient")) }
    }

    val fontWeightKey = "fontWeight"
    val rawFontWeight = runCatching { nodeMap[fontWeightKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontWeightKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontWeightKey) }

    val fontWeight = if (rawFontWeight is String && rawFontWeight.startsWith("{") && rawFontWeight.endsWith("}")) {
        val variableName = rawFontWeight.substring(1, rawFontWeight.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as Map<String, Any?>
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        // As with color, the weight must arrive as a string. A numeric 700 yields null here, while
        // "700" is matched by parseFontWeight.
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, fontWeightKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawFontWeight is Number) rawFontWeight.toFloat() as String else rawFontWeight as? String
            Double::class -> if (rawFontWeight is Number) rawFontWeight.toDouble() as String else rawFontWeight as? String
            Int::class -> if (rawFontWeight is Number) rawFontWeight.toInt() as String else rawFontWeight as? String
            Long::class -> if (rawFontWeight is Number) rawFontWeight.toLong() as String else rawFontWeight as? String
            else -> rawFontWeight as? String
        }
        temp?.let { withVariables(it, nodeMap, fontWeightKey.startsWith("gradient")) }
    }

    val fontStyleKey = "fontStyle"
    val rawFontStyle = runCatching { nodeMap[fontStyleKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontStyleKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontStyleKey) }

    val fontStyle = if (rawFontStyle is String && rawFontStyle.startsWith("{") && rawFontStyle.endsWith("}")) {
        val variableName = rawFontStyle.substring(1, rawFontStyle.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as Map<String, Any?>
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, fontStyleKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawFontStyle is Number) rawFontStyle.toFloat() as String else rawFontStyle as? String
            Double::class -> if (rawFontStyle is Number) rawFontStyle.toDouble() as String else rawFontStyle as? String
            Int::class -> if (rawFontStyle is Number) rawFontStyle.toInt() as String else rawFontStyle as? String
            Long::class -> if (rawFontStyle is Number) rawFontStyle.toLong() as String else rawFontStyle as? String
            else -> rawFontStyle as? String
        }
        temp?.let { withVariables(it, nodeMap, fontStyleKey.startsWith("gradient")) }
    }

    val textDecorationKey = "textDecoration"
    val rawTextDecoration = runCatching { nodeMap[textDecorationKey] }.getOrElse { e ->
        println("Error: ${e.message} - $textDecorationKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(textDecorationKey) }

    val textDecoration = if (rawTextDecoration is String && rawTextDecoration.startsWith("{") && rawTextDecoration.endsWith("}")) {
        val variableName = rawTextDecoration.substring(1, rawTextDecoration.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as Map<String, Any?>
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, textDecorationKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawTextDecoration is Number) rawTextDecoration.toFloat() as String else rawTextDecoration as? String
            Double::class -> if (rawTextDecoration is Number) rawTextDecoration.toDouble() as String else rawTextDecoration as? String
            Int::class -> if (rawTextDecoration is Number) rawTextDecoration.toInt() as String else rawTextDecoration as? String
            Long::class -> if (rawTextDecoration is Number) rawTextDecoration.toLong() as String else rawTextDecoration as? String
            else -> rawTextDecoration as? String
        }
        temp?.let { withVariables(it, nodeMap, textDecorationKey.startsWith("gradient")) }
    }

    // Each attribute that could not be resolved falls back to Unspecified or null. SpanStyle then
    // leaves that property to the surrounding text style.
    return SpanStyle(
        color = color?.let { resolveColor(it, isDarkTheme) } ?: Color.Unspecified,
        fontSize = fontSize?.sp ?: TextUnit.Unspecified,
        fontWeight = parseFontWeight(fontWeight),
        fontStyle = parseFontStyle(fontStyle),
        textDecoration = parseTextDecoration(textDecoration)
    )
}

/**
 * Matching is exact and case-sensitive, so "bold" or " 700" gives null, which leaves the weight
 * unset. Both the numeric form ("700") and the Compose constant name ("W700") are accepted. The
 * named aliases map onto the same scale, with "Normal" equal to W400 and "Bold" equal to W700.
 */
private fun parseFontWeight(fontWeight: String?): FontWeight? {
    return when (fontWeight) {
        null -> null
        "100", "W100" -> FontWeight.W100
        "200", "W200" -> FontWeight.W200
        "300", "W300" -> FontWeight.W300
        "400", "W400" -> FontWeight.W400
        "Normal" -> FontWeight.Normal
        "500", "W500" -> FontWeight.W500
        "600", "W600" -> FontWeight.W600
        "700", "W700" -> FontWeight.W700
        "Bold" -> FontWeight.Bold
        "800", "W800" -> FontWeight.W800
        "900", "W900" -> FontWeight.W900
        "Thin" -> FontWeight.Thin
        "ExtraLight" -> FontWeight.ExtraLight
        "Light" -> FontWeight.Light
        "Medium" -> FontWeight.Medium
        "SemiBold" -> FontWeight.SemiBold
        "ExtraBold" -> FontWeight.ExtraBold
        "Black" -> FontWeight.Black
        else -> null
    }
}

/**
 * Only "Italic" and "Normal" are recognised, case-sensitively. Anything else, including null,
 * leaves the style unset instead of forcing Normal.
 */
private fun parseFontStyle(fontStyle: String?): FontStyle? {
    return when (fontStyle) {
        "Italic" -> FontStyle.Italic
        "Normal" -> FontStyle.Normal
        else -> null
    }
}
