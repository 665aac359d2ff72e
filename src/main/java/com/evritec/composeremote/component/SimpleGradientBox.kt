/*
 * Renders a Box whose background is a gradient brush built from a loosely typed property map.
 * SimpleGradientBox handles each property with the same steps, in order. It looks the key up and
 * substitutes a default when the key is absent. It resolves a "{name}" string against the map's
 * "variables" entry, coerces the result to the expected type, passes it through withVariables and
 * casts it. The resolved type string then picks one of the Compose Brush factories, and the colour
 * strings go through parseColor. SimpleGradientBoxPreview calls it with a sample map.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.evritec.composeremote.utils.getVariable

/**
 * Keys read are colors, type, startX, startY, endX, endY, centerX, centerY and radius, plus
 * variables for references. Missing or unusable values fall back to per-key defaults: type
 * "Vertical", start 0f, end Float.POSITIVE_INFINITY, centre 0.5f, radius 100f, and a
 * Transparent-to-White colour pair. The non-nullable casts after withVariables throw
 * ClassCastException if it hands back a value of another type.
 */
@Composable
fun SimpleGradientBox(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // colors has no default. A lookup that throws is printed with the key name and leaves the list
    // null, just like a missing key or a null value, so the fallback pair is drawn.
    val colorsResult = runCatching { componentMap["colors"] }
    colorsResult.exceptionOrNull()?.let { println("Error: ${it.message} - colors") }
    val colorsValue = colorsResult.getOrNull()
    val finalColorsValue = colorsValue?.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            // Only a string wrapped in braces is treated as a reference, and the braces are
            // stripped, so "{palette}" looks up palette. A bare "$name" string is not treated as a
            // reference here.
            val result = value.substring(1, value.length - 1)
            // A name containing "#" goes through resolveNestedVariable and plain names through
            // getVariable; both fall back to an empty map when "variables" is missing.
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            // The subject is the constant List::class, so none of the numeric branches match and
            // the else branch is taken. The looked-up value survives only if it is a List;
            // otherwise it becomes null.
            val varIsList = when(List::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? List<Any?>
            }
            varIsList as? List<Any?>
        } else {
            // A literal list such as ["#FF0000", "#0000FF"] passes through unchanged. A plain
            // string like "#FF0000" is not a List and yields null.
            val paramIsList = when(List::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? List<Any?>
            }
            paramIsList as? List<Any?>
        }
    }
    // The third argument is false here, as it is for every key in this function, since none of the
    // key names start with "gradient". The cast checks only that the result is a List or null; it
    // does not check that the elements are strings.
    @Suppress("UNCHECKED_CAST")
    val finalColorsValue1 = finalColorsValue?.let { withVariables(it, componentMap, "colors".startsWith("gradient")) } as List<String>?
    val typeResult = runCatching { componentMap["type"] }
    typeResult.exceptionOrNull()?.let { println("Error: ${it.message} - type") }
    // The containsKey check separates an absent key, which gets "Vertical" here, from a key
    // present with a null value, which gets null. Both end as "Vertical" because of the elvis
    // after the let.
    val typeValue = typeResult.getOrNull() ?: run {
        if (!componentMap.containsKey("type")) "Vertical" else null
    }
    val finalTypeValue = typeValue?.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            // With the subject fixed at String::class, only the else branch applies. A resolved
            // variable that is not a String, for example the number 1, becomes null, and the type
            // falls back to "Vertical".
            val varIsString = when(String::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? String
            }
            varIsString as? String
        } else {
            val paramIsString = when(String::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? String
            }
            paramIsString as? String
        }
    } ?: "Vertical"
    // Unlike the colour cast, this cast is not nullable, so a non-String result from withVariables
    // throws ClassCastException.
    val finalTypeValue1 = withVariables(finalTypeValue, componentMap, "type".startsWith("gradient")) as String
    val startXResult = runCatching { componentMap["startX"] }
    startXResult.exceptionOrNull()?.let { println("Error: ${it.message} - startX") }
    // startX is used by the Linear and Horizontal brushes. A key present with a null value still
    // ends at 0f: the plain let passes null into the else branch, the safe cast gives null and the
    // elvis after the block supplies 0f.
    val startXValue = startXResult.getOrNull() ?: run {
        if (!componentMap.containsKey("startX")) 0f else null
    }
    val finalStartXValue = startXValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            // The subject is Float::class, so the Float branch applies and any Number is
            // converted: an Int 3 becomes 3.0f and a Double 0.25 becomes 0.25f. A numeric string
            // such as "12" is not a Number and is not parsed, so it yields null and then the
            // default.
            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: 0f
    // Every Float key uses this same non-nullable cast, so a non-Float result from withVariables
    // throws ClassCastException rather than falling back.
    val finalStartXValue1 = withVariables(finalStartXValue, componentMap, "startX".startsWith("gradient")) as Float
    val startYResult = runCatching { componentMap["startY"] }
    startYResult.exceptionOrNull()?.let { println("Error: ${it.message} - startY") }
    // startY follows the same steps as startX and feeds the Linear and Vertical brushes.
    val startYValue = startYResult.getOrNull() ?: run {
        if (!componentMap.containsKey("startY")) 0f else null
    }
    val finalStartYValue = startYValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: 0f
    val finalStartYValue1 = withVariables(finalStartYValue, componentMap, "startY".startsWith("gradient")) as Float
    val endXResult = runCatching { componentMap["endX"] }
    endXResult.exceptionOrNull()?.let { println("Error: ${it.message} - endX") }
    // In Compose gradients, Float.POSITIVE_INFINITY as an end coordinate reaches the far edge of
    // the drawn area. With the defaults, a Horizontal gradient therefore spans from x = 0 to the
    // full width.
    val endXValue = endXResult.getOrNull() ?: run {
        if (!componentMap.containsKey("endX")) Float.POSITIVE_INFINITY else null
    }
    val finalEndXValue = endXValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: Float.POSITIVE_INFINITY
    val finalEndXValue1 = withVariables(finalEndXValue, componentMap, "endX".startsWith("gradient")) as Float
    val endYResult = runCatching { componentMap["endY"] }
    endYResult.exceptionOrNull()?.let { println("Error: ${it.message} - endY") }
    // With startY 0f and this default, a "Vertical" type covers the full height. Setting endY =
    // 200 finishes the colour change at 200 pixels, and past that point the default clamp tile
    // mode continues the last colour.
    val endYValue = endYResult.getOrNull() ?: run {
        if (!componentMap.containsKey("endY")) Float.POSITIVE_INFINITY else null
    }
    val finalEndYValue = endYValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: Float.POSITIVE_INFINITY
    val finalEndYValue1 = withVariables(finalEndYValue, componentMap, "endY".startsWith("gradient")) as Float
    val centerXResult = runCatching { componentMap["centerX"] }
    centerXResult.exceptionOrNull()?.let { println("Error: ${it.message} - centerX") }
    // Brush centre coordinates are in pixels, so the 0.5f default means half a pixel, not a
    // fraction of the size. It only takes effect when the other centre key is present: centerX =
    // 40 alone gives Offset(40f, 0.5f), while giving neither key gives Offset.Unspecified.
    val centerXValue = centerXResult.getOrNull() ?: run {
        if (!componentMap.containsKey("centerX")) 0.5f else null
    }
    val finalCenterXValue = centerXValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: 0.5f
    val finalCenterXValue1 = withVariables(finalCenterXValue, componentMap, "centerX".startsWith("gradient")) as Float
    val centerYResult = runCatching { componentMap["centerY"] }
    centerYResult.exceptionOrNull()?.let { println("Error: ${it.message} - centerY") }
    // centerY mirrors centerX; both are used only by the Radial and Sweep brushes.
    val centerYValue = centerYResult.getOrNull() ?: run {
        if (!componentMap.containsKey("centerY")) 0.5f else null
    }
    val finalCenterYValue = centerYValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: 0.5f
    val finalCenterYValue1 = withVariables(finalCenterYValue, componentMap, "centerY".startsWith("gradient")) as Float
    val radiusResult = runCatching { componentMap["radius"] }
    radiusResult.exceptionOrNull()?.let { println("Error: ${it.message} - radius") }
    // radius is in pixels and is read only by the Radial brush; Sweep ignores it.
    val radiusValue = radiusResult.getOrNull() ?: run {
        if (!componentMap.containsKey("radius")) 100f else null
    }
    val finalRadiusValue = radiusValue.let { value ->
        if (value is String && value.startsWith("{") && value.endsWith("}")) {
            val result = value.substring(1, value.length - 1)
            val varValue = if (result.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), result)
            }

            val varIsFloat = when(Float::class) {
                Int::class -> if (varValue is Number) varValue.toInt() else varValue as? Int
                Long::class -> if (varValue is Number) varValue.toLong() else varValue as? Long
                Double::class -> if (varValue is Number) varValue.toDouble() else varValue as? Double
                Float::class -> if (varValue is Number) varValue.toFloat() else varValue as? Float
                else -> varValue as? Float
            }
            varIsFloat as? Float
        } else {
            val paramIsFloat = when(Float::class) {
                Int::class -> if (value is Number) value.toInt() else value as? Int
                Long::class -> if (value is Number) value.toLong() else value as? Long
                Double::class -> if (value is Number) value.toDouble() else value as? Double
                Float::class -> if (value is Number) value.toFloat() else value as? Float
                else -> value as? Float
            }
            paramIsFloat as? Float
        }
    } ?: 100f
    val finalRadiusValue1 = withVariables(finalRadiusValue, componentMap, "radius".startsWith("gradient")) as Float

    // The background below is chained onto whatever modifier.map returns, so anything in that
    // result comes before the gradient in the modifier chain.
    val finalModifier = modifier.map(componentMap)

    // Entries that parseColor cannot read are dropped, so ["#FF0000", "bad"] yields one colour. If
    // every entry fails, the list is empty.
    val parsedColors = finalColorsValue1?.mapNotNull { colorStr -> parseColor(colorStr) }
    // The Transparent-to-White fallback applies when no colour list was resolved or fewer than two
    // colours remain.
    val finalColorsList = parsedColors?.takeIf { it.size >= 2 } ?: listOf(Color.Transparent, Color.White)
    // With no centre given, Offset.Unspecified lets Radial and Sweep centre on the drawing area.
    val finalCenter = if (!componentMap.containsKey("centerX") && !componentMap.containsKey("centerY")) Offset.Unspecified else Offset(finalCenterXValue1, finalCenterYValue1)

    // Matching is exact and case-sensitive, so "vertical" or "linear" falls to the else branch.
    // That branch draws a full-height vertical gradient and ignores startY and endY. With all
    // defaults, "Linear" runs from Offset(0f, 0f) to Offset(POSITIVE_INFINITY, POSITIVE_INFINITY),
    // which Compose treats as the bottom-right corner.
    Box(
        modifier = finalModifier
            .background(
                brush = when (finalTypeValue1) {
                    "Linear" -> Brush.linearGradient(colors = finalColorsList, start = Offset(finalStartXValue1, finalStartYValue1), end = Offset(finalEndXValue1, finalEndYValue1))
                    "Vertical" -> Brush.verticalGradient(colors = finalColorsList, startY = finalStartYValue1, endY = finalEndYValue1)
                    "Radial" -> Brush.radialGradient(colors = finalColorsList, center = finalCenter, radius = finalRadiusValue1)
                    "Horizontal" -> Brush.horizontalGradient(colors = finalColorsList, startX = finalStartXValue1, endX = finalEndXValue1)
                    "Sweep" -> Brush.sweepGradient(colors = finalColorsList, center = finalCenter)
                    else -> Brush.verticalGradient(colors = finalColorsList)
                }
            )
    )
}

/**
 * The sample passes "$gradient_colors" as a plain string, which is neither a List nor a braced
 * reference, so the colours fall back to Transparent-to-White. Its lowercase "vertical" type takes
 * the else branch of the brush selection. The map has no variables entry, so any braced reference
 * would resolve against an empty map.
 */
@Composable
fun SimpleGradientBoxPreview() {
    SimpleGradientBox(mapOf("colors" to "\$gradient_colors", "type" to "vertical", "modifier" to mapOf("fillMaxWidth" to true, "height" to "\$box_height", "padding" to mapOf("all" to 16))))
}
