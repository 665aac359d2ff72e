/*
 * Turns a loosely typed layout map into a Jetpack Compose Modifier. Modifier.map is the entry
 * point: it measures the window in dp, then chains baseMap (size, fill, padding and percent
 * padding), weightMap, backgroundMap and insetsMap, in that order. Each of those stages reads its
 * keys from a nested "modifier" map when one resolves, and from the outer map otherwise. A value
 * written as "{name}" is looked up in that map's "variables" entry, with a "#" in the name routing
 * the lookup to resolveNestedVariable; numbers are then coerced to the expected type and the
 * result goes through withVariables. Steps are appended through ifNotNull, so a missing or
 * unusable key simply adds nothing to the chain.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.utils.getVariable
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.evritec.composeremote.theme.resolveColor
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.containerSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape

// Builds a Modifier from the layout map. It reads each layout key from the map, resolves variable
// references, converts the value to the type that key expects, applies the variables to it, and
// chains the results onto the receiver Modifier.

private fun Modifier.baseMap(
    map: Map<String, Any?>,
    screenWidthDp: Int,
    screenHeightDp: Int
): Modifier {

    // modifier
    val modifierRaw = runCatching { map["modifier"] }
        .onFailure { println("Error: ${it.message} - ${"modifier"}") }
        .getOrNull()

    // An absent key ends here with null. A key that is present with a null value falls through to
    // the last branch, where the safe cast also yields null.
    val modifierVariableValue = if (modifierRaw == null && !map.containsKey("modifier")) {
        null
    } else if (modifierRaw is String && modifierRaw.startsWith("{") && modifierRaw.endsWith("}")) {
        // Strips the braces, so "{cardLayout}" becomes the variable name "cardLayout"; lastIndex
        // excludes the closing brace.
        val rawVarName = modifierRaw.substring(1, modifierRaw.lastIndex)
        // A "#" anywhere in the name sends the lookup to resolveNestedVariable; any other name
        // goes to getVariable.
        val rawValue = if (rawVarName.contains("#")) {
            // As in the else branch, a missing or non-map "variables" falls back to an empty map.
            val variablePair = map["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variablePair, rawVarName)
        } else {
            getVariable(map["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
        }
        // Map::class matches none of the numeric branches, so only the else cast runs. A resolved
        // map passes through, and anything else, numbers included, becomes null.
        when (Map::class) {
            Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
            Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
            Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
            Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
            else -> rawValue as? Map<*, *>
        } ?: null
    } else {
        // The literal path uses the same dispatch: a map written inline is kept, while a number or
        // a plain string becomes null.
        when (Map::class) {
            Float::class -> if (modifierRaw is Number) modifierRaw.toFloat() else modifierRaw as? Map<*, *>
            Double::class -> if (modifierRaw is Number) modifierRaw.toDouble() else modifierRaw as? Map<*, *>
            Int::class -> if (modifierRaw is Number) modifierRaw.toInt() else modifierRaw as? Map<*, *>
            Long::class -> if (modifierRaw is Number) modifierRaw.toLong() else modifierRaw as? Map<*, *>
            else -> modifierRaw as? Map<*, *>
        } ?: null
    }

    // Once a nested map resolves, every later key in this function is read only from it, and keys
    // on the outer map are ignored. The third argument to withVariables is false for every key in
    // this function, because none begins with "gradient".
    val modifierValue = modifierVariableValue
        ?.let { withVariables(it, map, "modifier".startsWith("gradient")) as Map<String, Any?>? }
        ?: map


// width
val widthRaw = runCatching { modifierValue["width"] }
    .onFailure { println("Error: ${it.message} - ${"width"}") }
    .getOrNull()

// Width, height and size all follow these steps, reading from modifierValue. An absent key gives
// null, so no step is added for it.
val widthVariableValue = if (widthRaw == null && !modifierValue.containsKey("width")) {
    null
} else if (widthRaw is String && widthRaw.startsWith("{") && widthRaw.endsWith("}")) {
    val rawVarName = widthRaw.substring(1, widthRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        // A "variables" entry absent from modifierValue falls back to an empty map, as for
        // "modifier".
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Int::class hits the Int branch, so a resolved Double such as 120.9 is truncated to 120.
    // Non-numeric values become null.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    // A literal width goes through the same truncation. A numeric string such as "120" is not
    // parsed and gives null.
    when (Int::class) {
        Float::class -> if (widthRaw is Number) widthRaw.toFloat() else widthRaw as? Int
        Double::class -> if (widthRaw is Number) widthRaw.toDouble() else widthRaw as? Int
        Int::class -> if (widthRaw is Number) widthRaw.toInt() else widthRaw as? Int
        Long::class -> if (widthRaw is Number) widthRaw.toLong() else widthRaw as? Int
        else -> widthRaw as? Int
    } ?: null
}

// A null width leaves the width step out of the chain built at the end.
val widthValue = widthVariableValue
    ?.let { withVariables(it, modifierValue, "width".startsWith("gradient")) as Int? }


// height
val heightRaw = runCatching { modifierValue["height"] }
    .onFailure { println("Error: ${it.message} - ${"height"}") }
    .getOrNull()

// Height is resolved exactly as width, against the same variables map.
val heightVariableValue = if (heightRaw == null && !modifierValue.containsKey("height")) {
    null
} else if (heightRaw is String && heightRaw.startsWith("{") && heightRaw.endsWith("}")) {
    val rawVarName = heightRaw.substring(1, heightRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Any resolved number is truncated toward zero, for example 48.7 becomes 48.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    // Literal heights that are neither a Number nor an Int end as null.
    when (Int::class) {
        Float::class -> if (heightRaw is Number) heightRaw.toFloat() else heightRaw as? Int
        Double::class -> if (heightRaw is Number) heightRaw.toDouble() else heightRaw as? Int
        Int::class -> if (heightRaw is Number) heightRaw.toInt() else heightRaw as? Int
        Long::class -> if (heightRaw is Number) heightRaw.toLong() else heightRaw as? Int
        else -> heightRaw as? Int
    } ?: null
}

// A null height skips the height step below.
val heightValue = heightVariableValue
    ?.let { withVariables(it, modifierValue, "height".startsWith("gradient")) as Int? }


// size
val sizeRaw = runCatching { modifierValue["size"] }
    .onFailure { println("Error: ${it.message} - ${"size"}") }
    .getOrNull()

// Size sets width and height together and is applied first in the chain below.
val sizeVariableValue = if (sizeRaw == null && !modifierValue.containsKey("size")) {
    null
} else if (sizeRaw is String && sizeRaw.startsWith("{") && sizeRaw.endsWith("}")) {
    val rawVarName = sizeRaw.substring(1, sizeRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Numbers become Int through toInt; other resolved values become null.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    // Literal sizes are converted the same way.
    when (Int::class) {
        Float::class -> if (sizeRaw is Number) sizeRaw.toFloat() else sizeRaw as? Int
        Double::class -> if (sizeRaw is Number) sizeRaw.toDouble() else sizeRaw as? Int
        Int::class -> if (sizeRaw is Number) sizeRaw.toInt() else sizeRaw as? Int
        Long::class -> if (sizeRaw is Number) sizeRaw.toLong() else sizeRaw as? Int
        else -> sizeRaw as? Int
    } ?: null
}

// A null size means no size step is added.
val sizeValue = sizeVariableValue
    ?.let { withVariables(it, modifierValue, "size".startsWith("gradient")) as Int? }


// fillMaxWidth
val fillMaxWidthRaw = runCatching { modifierValue["fillMaxWidth"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxWidth"}") }
    .getOrNull()

// The three fill flags follow the same steps but keep only Boolean values.
val fillMaxWidthVariableValue = if (fillMaxWidthRaw == null && !modifierValue.containsKey("fillMaxWidth")) {
    null
} else if (fillMaxWidthRaw is String && fillMaxWidthRaw.startsWith("{") && fillMaxWidthRaw.endsWith("}")) {
    val rawVarName = fillMaxWidthRaw.substring(1, fillMaxWidthRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Boolean::class matches no numeric branch, so only a real Boolean survives. A resolved 1 or
    // "true" becomes null.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    // A literal flag must already be a Boolean; any other type yields null.
    when (Boolean::class) {
        Float::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toFloat() else fillMaxWidthRaw as? Boolean
        Double::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toDouble() else fillMaxWidthRaw as? Boolean
        Int::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toInt() else fillMaxWidthRaw as? Boolean
        Long::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toLong() else fillMaxWidthRaw as? Boolean
        else -> fillMaxWidthRaw as? Boolean
    } ?: null
}

// A false flag is kept as a value and later appends nothing.
val fillMaxWidthValue = fillMaxWidthVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxWidth".startsWith("gradient")) as Boolean? }


// fillMaxHeight
val fillMaxHeightRaw = runCatching { modifierValue["fillMaxHeight"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxHeight"}") }
    .getOrNull()

// Same resolution as fillMaxWidth, for the vertical axis.
val fillMaxHeightVariableValue = if (fillMaxHeightRaw == null && !modifierValue.containsKey("fillMaxHeight")) {
    null
} else if (fillMaxHeightRaw is String && fillMaxHeightRaw.startsWith("{") && fillMaxHeightRaw.endsWith("}")) {
    val rawVarName = fillMaxHeightRaw.substring(1, fillMaxHeightRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only a Boolean resolved from the variables is kept.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    // Literal values of any other type become null.
    when (Boolean::class) {
        Float::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toFloat() else fillMaxHeightRaw as? Boolean
        Double::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toDouble() else fillMaxHeightRaw as? Boolean
        Int::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toInt() else fillMaxHeightRaw as? Boolean
        Long::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toLong() else fillMaxHeightRaw as? Boolean
        else -> fillMaxHeightRaw as? Boolean
    } ?: null
}

// Null and false both leave the height fill out of the result.
val fillMaxHeightValue = fillMaxHeightVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxHeight".startsWith("gradient")) as Boolean? }


// fillMaxSize
val fillMaxSizeRaw = runCatching { modifierValue["fillMaxSize"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxSize"}") }
    .getOrNull()

// Same resolution for fillMaxSize, which fills both axes.
val fillMaxSizeVariableValue = if (fillMaxSizeRaw == null && !modifierValue.containsKey("fillMaxSize")) {
    null
} else if (fillMaxSizeRaw is String && fillMaxSizeRaw.startsWith("{") && fillMaxSizeRaw.endsWith("}")) {
    val rawVarName = fillMaxSizeRaw.substring(1, fillMaxSizeRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only Boolean values pass.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    // The literal path keeps only a Boolean.
    when (Boolean::class) {
        Float::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toFloat() else fillMaxSizeRaw as? Boolean
        Double::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toDouble() else fillMaxSizeRaw as? Boolean
        Int::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toInt() else fillMaxSizeRaw as? Boolean
        Long::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toLong() else fillMaxSizeRaw as? Boolean
        else -> fillMaxSizeRaw as? Boolean
    } ?: null
}

// A false or null value adds nothing to the chain.
val fillMaxSizeValue = fillMaxSizeVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxSize".startsWith("gradient")) as Boolean? }


// padding
val paddingRaw = runCatching { modifierValue["padding"] }
    .onFailure { println("Error: ${it.message} - ${"padding"}") }
    .getOrNull()

// Padding must resolve to a map of sides; its start, top, end and bottom entries are read when the
// chain is built.
val paddingVariableValue = if (paddingRaw == null && !modifierValue.containsKey("padding")) {
    null
} else if (paddingRaw is String && paddingRaw.startsWith("{") && paddingRaw.endsWith("}")) {
    val rawVarName = paddingRaw.substring(1, paddingRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only a map survives, so a single number given for padding is dropped.
    when (Map::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
        else -> rawValue as? Map<*, *>
    } ?: null
} else {
    // An inline map of sides is kept as is.
    when (Map::class) {
        Float::class -> if (paddingRaw is Number) paddingRaw.toFloat() else paddingRaw as? Map<*, *>
        Double::class -> if (paddingRaw is Number) paddingRaw.toDouble() else paddingRaw as? Map<*, *>
        Int::class -> if (paddingRaw is Number) paddingRaw.toInt() else paddingRaw as? Map<*, *>
        Long::class -> if (paddingRaw is Number) paddingRaw.toLong() else paddingRaw as? Map<*, *>
        else -> paddingRaw as? Map<*, *>
    } ?: null
}

// The sides map is cast to String keys for the lookups further down.
val paddingValue = paddingVariableValue
    ?.let { withVariables(it, modifierValue, "padding".startsWith("gradient")) as Map<String, Any?>? }


// percentPadding
val percentPaddingRaw = runCatching { modifierValue["percentPadding"] }
    .onFailure { println("Error: ${it.message} - ${"percentPadding"}") }
    .getOrNull()

// Percent padding also resolves to a map of sides, holding percentages instead of dp.
val percentPaddingVariableValue = if (percentPaddingRaw == null && !modifierValue.containsKey("percentPadding")) {
    null
} else if (percentPaddingRaw is String && percentPaddingRaw.startsWith("{") && percentPaddingRaw.endsWith("}")) {
    val rawVarName = percentPaddingRaw.substring(1, percentPaddingRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as? Map<String, Any?> ?: emptyMap()
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only maps survive the cast.
    when (Map::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
        else -> rawValue as? Map<*, *>
    } ?: null
} else {
    // An inline percentage map is kept as is.
    when (Map::class) {
        Float::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toFloat() else percentPaddingRaw as? Map<*, *>
        Double::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toDouble() else percentPaddingRaw as? Map<*, *>
        Int::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toInt() else percentPaddingRaw as? Map<*, *>
        Long::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toLong() else percentPaddingRaw as? Map<*, *>
        else -> percentPaddingRaw as? Map<*, *>
    } ?: null
}

// Each percentage is later scaled by the screen size in dp. For example, a start of 5 on a 360 dp
// wide screen gives 18 dp of start padding.
val percentPaddingValue = percentPaddingVariableValue
    ?.let { withVariables(it, modifierValue, "percentPadding".startsWith("gradient")) as Map<String, Any?>? }

    // Each block runs on a fresh Modifier and its result is appended, so steps apply in exactly
    // this order. Compose size modifiers respect incoming constraints, so an earlier size of 100
    // keeps a later width of 50 from shrinking the element.
    return ifNotNull(sizeValue) { size(it.dp) }
            .ifNotNull(fillMaxHeightValue) { if (it) fillMaxHeight() else this }
            .ifNotNull(fillMaxWidthValue) { if (it) fillMaxWidth() else this }
            .ifNotNull(fillMaxSizeValue) { if (it) fillMaxSize() else this }
            .ifNotNull(heightValue) { height(it.dp) }
            .ifNotNull(widthValue) { width(it.dp) }
            .ifNotNull(paddingValue) {
                // Missing or non-numeric sides become 0 dp, and fractions are truncated: {"start":
                // 8.6} gives 8 dp at the start and nothing elsewhere. Only the four side keys are
                // read here.
                padding(
                    start = ((it["start"] as? Number)?.toInt() ?: 0).dp,
                    top = ((it["top"] as? Number)?.toInt() ?: 0).dp,
                    end = ((it["end"] as? Number)?.toInt() ?: 0).dp,
                    bottom = ((it["bottom"] as? Number)?.toInt() ?: 0).dp
                )
            }
            .ifNotNull(percentPaddingValue) { percent ->
                // Percent values are relative to the screen width (start/end) and height (top/bottom)
                padding(
                    start = (screenWidthDp * ((percent["start"] as? Number)?.toFloat() ?: 0f) / 100f).dp,
                    top = (screenHeightDp * ((percent["top"] as? Number)?.toFloat() ?: 0f) / 100f).dp,
                    end = (screenWidthDp * ((percent["end"] as? Number)?.toFloat() ?: 0f) / 100f).dp,
                    bottom = (screenHeightDp * ((percent["bottom"] as? Number)?.toFloat() ?: 0f) / 100f).dp
                )
            }
}

// Private helpers that apply one size or padding step to a modifier for the base map layout.

private inline fun Modifier.baseMapSize(sizeDp: Int) = this.then(
    Modifier.size(sizeDp.dp)
)

/**
 * A false condition appends the empty Modifier, which leaves the chain unchanged. baseMapFillWidth
 * and baseMapFillSize below work the same way.
 */
private inline fun Modifier.baseMapFillHeight(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxHeight()
    else Modifier
)

/**
 * True adds fillMaxWidth; false appends nothing.
 */
private inline fun Modifier.baseMapFillWidth(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxWidth()
    else Modifier
)

/**
 * True fills both axes; false appends nothing.
 */
private inline fun Modifier.baseMapFillSize(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxSize()
    else Modifier
)

/**
 * The Int is taken as dp directly, so 48 means 48.dp.
 */
private inline fun Modifier.baseMapHeight(heightDp: Int) = this.then(
    Modifier.height(heightDp.dp)
)

/**
 * Fixes the width to the given dp value.
 */
private inline fun Modifier.baseMapWidth(widthDp: Int) = this.then(
    Modifier.width(widthDp.dp)
)

/**
 * A Map<String, Any> is accepted where Map<String, Any?> is expected, so this calls the map-based
 * paddingMap overload, which resolves "{name}" references.
 */
private inline fun Modifier.baseMapPadding(paddingMap: Map<String, Any>) =
    paddingMap(paddingMap)

/**
 * percentPaddingMap takes the map first and the sizes after it, so the arguments are reordered
 * here.
 */
private inline fun Modifier.baseMapPercentPadding(
    screenWidthDp: Int,
    screenHeightDp: Int,
    paddingMap: Map<String, Any>
) = percentPaddingMap(paddingMap, screenWidthDp, screenHeightDp)

// Builds a linear gradient brush from a map of gradient settings: it resolves colour stops,
// start and end points and their variables, and returns the brush, or null when there are
// no usable colour stops or building fails.
@Composable
fun createLinearGradientBrush(
    gradientMap: Map<String, Any?>,
    dark: Boolean
): Brush? = runCatching {
    // Wraps the map read in a Result, so a throwing read is logged with the key and treated as
    // absent.
    val colorStops: List<Pair<Float, Color>>? = try {
        Result.success(gradientMap["colorStops"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - colorStops") }
        .getOrNull()
        ?.resolveAny<List<Map<String, Any?>>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "colorStops".startsWith("gradient")) as List<Map<String, Any?>>? }
        ?.map { stop ->
            val position: Float? = try {
                // Reads each stop's position the same way; a missing position makes the stop
                // unusable.
                Result.success(stop["position"])
            } catch (t: Throwable) {
                Result.failure(t)
            }
                .onFailure { println("Error: ${it.message} - position") }
                .getOrNull()
                ?.resolveAny<Number>(stop)
                ?.let { withVariables(it, stop, "position".startsWith("gradient")) as Number? }
                ?.toFloat()

            // The colour is a string, possibly a "{name}" reference, and is passed to resolveColor
            // together with the dark flag.
            val color: String? = try {
                Result.success(stop["color"])
            } catch (t: Throwable) {
                Result.failure(t)
            }
                .onFailure { println("Error: ${it.message} - color") }
                .getOrNull()
                ?.resolveAny<String>(stop)
                ?.let { withVariables(it, stop, "color".startsWith("gradient")) as String? }

            // A stop without a usable position or colour maps to null and is removed by
            // filterNotNull, so it does not count toward the two-stop minimum. Three stops with
            // one missing colour still leave two, which is enough for a brush.
            if (position != null && color != null) {
                // Yields the (Float, Color) pair form that the vararg of Brush.linearGradient
                // accepts.
                position to resolveColor(color, dark)
            } else null
        }
        ?.filterNotNull()

    // Start is a map with optional x and y numbers.
    val start: Map<String, Any?>? = try {
        Result.success(gradientMap["start"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - start") }
        .getOrNull()
        ?.resolveAny<Map<String, Any?>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "start".startsWith("gradient")) as Map<String, Any?>? }

    // End is read the same way as start.
    val end: Map<String, Any?>? = try {
        Result.success(gradientMap["end"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - end") }
        .getOrNull()
        ?.resolveAny<Map<String, Any?>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "end".startsWith("gradient")) as Map<String, Any?>? }

    // An absent stop list, or one with fewer than two stops, yields null instead of a brush.
    if (colorStops != null && colorStops.size >= 2) {
        // Offsets are in pixels. Start defaults to (0, 0), and each missing end coordinate becomes
        // infinity, which Compose treats as the far edge of the drawn area. With no start or end,
        // the gradient therefore runs from the top-left to the bottom-right corner.
        Brush.linearGradient(
            *colorStops.toTypedArray(),
            start = Offset(
                x = (start?.get("x") as? Number)?.toFloat() ?: 0f,
                y = (start?.get("y") as? Number)?.toFloat() ?: 0f
            ),
            end = Offset(
                x = (end?.get("x") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY,
                y = (end?.get("y") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
            )
        )
    } else null
}.getOrNull()


// Resolves a "{name}" reference against the "variables" entry of [source], then converts
// the result to T, turning numbers into the requested numeric type.
private inline fun <reified T> Any?.resolveAny(source: Map<String, Any?>): T? {
    // Only a string wrapped in braces counts as a reference; any other value goes straight to
    // conversion.
    val value = if (this is String && this.startsWith("{") && this.endsWith("}")) {
        // Removes the braces to get the variable name.
        val targetNextLoadVariable = this.substring(1, this.lastIndex)
        if (targetNextLoadVariable.contains("#")) {
            // A "#" marks a nested path; a missing or non-map variables entry gives an empty map.
            resolveNestedVariable(source["variables"] as? Map<String, Any?> ?: emptyMap(), targetNextLoadVariable)
        } else {
            // Plain names are looked up in source's variables, falling back to an empty map.
            getVariable(source["variables"] as? Map<String, Any?> ?: emptyMap(), targetNextLoadVariable)
        }
    } else {
        // Values that are not references pass through unchanged.
        this
    }
    // T is reified, so T::class is the requested type. resolveAny<Float> turns an Int 1 into 1f,
    // while types other than these four numeric ones are only safe-cast.
    return when (T::class) {
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    }
}

/**
 * The block receives the empty Modifier as its receiver, not the current chain, and its result is
 * appended with then. A block should therefore build only its own element; returning this inside
 * the block appends nothing. A null value returns the receiver unchanged.
 */
fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier {
    return if (value != null) {
        // then keeps every earlier element, so each call adds to the chain and never replaces it.
        then(block(Modifier, value))
    } else this
}

// Reads [key] from the map, resolving "{name}" references against the map's "variables"
// entry, converting numbers to the requested numeric type and applying the map's variables.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Map<String, Any?>.readValue(key: String): T? {
    // A throwing read is logged with the key and treated as missing.
    val raw = try {
        this[key]
    } catch (t: Throwable) {
        println("Error: ${t.message} - $key")
        null
    }
    // Only braced strings are resolved; other values, maps included, are used as read.
    val value = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" and plain names both fall back to an empty map without a
        // "variables" map entry.
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        } else {
            getVariable((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name)
        }
    } else raw
    // Numbers are coerced to the requested numeric type; other types must already match or they
    // become null.
    val typed: T? = when (T::class) {
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    }
    // In every shown call the key does not start with "gradient", so the flag passed here is
    // false.
    return typed?.let { withVariables(it, this, key.startsWith("gradient")) }
}

/**
 * Padding for window insets is added only when the map lists the inset types to honour.
 */
@Composable
fun Modifier.insetsMap(map: Map<String, Any?>): Modifier {
    // kmap starts as the outer map and is replaced by the nested "modifier" map when one resolves.
    var kmap = map
    val modifier = map.readValue<Map<String, Any?>>("modifier")

    if (modifier != null) {
        kmap = modifier
    }

    // Reads the "insets" map, which holds a "types" list.
    val insetsKv = kmap.readValue<Map<String, Any?>>("insets")

    return insetsKv?.let { insets ->
        val typesInsets = insets.readValue<List<String>>("types")?.takeIf { it.isNotEmpty() }

        // The fold starts from the receiver and appends one padding for each recognised name,
        // skipping unknown names. Paddings add up: ["statusBars", "navigationBars"] pads the top
        // and the bottom, while listing both "systemBars" and "statusBars" pads the top twice.
        typesInsets?.fold(this) { acc, s ->
            val insetsType = when (s) {
                "ime" -> WindowInsets.ime
                "systemBars" -> WindowInsets.systemBars
                "safeDrawing" -> WindowInsets.safeDrawing
                "navigationBars" -> WindowInsets.navigationBars
                "statusBars" -> WindowInsets.statusBars
                "displayCutout" -> WindowInsets.displayCutout
                else -> null
            }

            insetsType?.let {
                // asPaddingValues reads the current insets during composition, so with "ime" the
                // padding follows the keyboard as it opens and closes.
                val padding = it.asPaddingValues()
                acc then Modifier.padding(padding)
            } ?: acc
        }
    } ?: this
}

/**
 * Reads LocalDarkTheme and treats an unset value as light.
 */
@Composable
fun isDarkTheme(): Boolean {
    // Null means no provider set a value, which is treated as light.
    return LocalDarkTheme.current ?: false
}

/**
 * isDark defaults to the composition's theme, and only the background stage uses it.
 */
@Composable
fun Modifier.map(
    map: Map<String, Any?>,
    isDark: Boolean = isDarkTheme()
): Modifier {
    // containerSize is reported in pixels.
    val windowWidth = LocalWindowInfo.current.containerSize.width
    val windowHeight = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    // toDp divides by the density, so 1080 px at density 3.0 gives 360 dp. The toInt below drops
    // any fractional dp.
    val (screenWidthDp, screenHeightDp) = with(density) { windowWidth.toDp() to windowHeight.toDp() }
    // Background comes after the base padding, so it paints inside that padding. Insets padding
    // comes after the background, so the background also covers the system areas while the content
    // keeps clear of them.
    return this
        .baseMap(map, screenWidthDp.value.toInt(), screenHeightDp.value.toInt())
        .weightMap(map)
        .backgroundMap(map, isDark)
        .insetsMap(map)
}

/**
 * Each of the seven keys is resolved independently, and every one that is set adds its own
 * padding.
 */
fun Modifier.paddingMap(paddingMap: Map<String, Any?>): Modifier {
    // A value written as "{name}" is looked up in the "variables" entry of the map;
    // names containing '#' are resolved as nested variables.
    val allValue = runCatching { paddingMap["all"] }.getOrElse { 
        // A throwing read is logged and treated as missing.
        println("Error: ${it.message} - all")
        null
    }
    // For example, "{gap}" with variables {"gap": 12.5} resolves to 12.5 and is truncated to 12.
    val allProcessed = if (allValue is String && allValue.startsWith("{") && allValue.endsWith("}")) {
        val variableName = allValue.substring(1, allValue.length - 1)
        val variables = if (variableName.contains("#")) {
            // As in the plain lookup below, a missing or non-map "variables" entry gives an empty map.
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (allValue as? Number)?.toInt() ?: allValue as? Int
    }
    // The third argument is false, because "all" does not start with "gradient".
    val all = allProcessed?.let { withVariables(it, paddingMap, "all".startsWith("gradient")) }
    val horizontalValue = runCatching { paddingMap["horizontal"] }.getOrElse { 
        println("Error: ${it.message} - horizontal")
        null
    }
    // Horizontal goes through the same steps as all.
    val horizontalProcessed = if (horizontalValue is String && horizontalValue.startsWith("{") && horizontalValue.endsWith("}")) {
        val variableName = horizontalValue.substring(1, horizontalValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (horizontalValue as? Number)?.toInt() ?: horizontalValue as? Int
    }
    // A null value skips the horizontal padding step.
    val horizontal = horizontalProcessed?.let { withVariables(it, paddingMap, "horizontal".startsWith("gradient")) }
    val verticalValue = runCatching { paddingMap["vertical"] }.getOrElse { 
        println("Error: ${it.message} - vertical")
        null
    }
    // Vertical goes through the same steps.
    val verticalProcessed = if (verticalValue is String && verticalValue.startsWith("{") && verticalValue.endsWith("}")) {
        val variableName = verticalValue.substring(1, verticalValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (verticalValue as? Number)?.toInt() ?: verticalValue as? Int
    }
    // A null value skips the vertical padding step.
    val vertical = verticalProcessed?.let { withVariables(it, paddingMap, "vertical".startsWith("gradient")) }
    val startValue = runCatching { paddingMap["start"] }.getOrElse { 
        println("Error: ${it.message} - start")
        null
    }
    // Start goes through the same steps.
    val startProcessed = if (startValue is String && startValue.startsWith("{") && startValue.endsWith("}")) {
        val variableName = startValue.substring(1, startValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (startValue as? Number)?.toInt() ?: startValue as? Int
    }
    val start = startProcessed?.let { withVariables(it, paddingMap, "start".startsWith("gradient")) }
    val topValue = runCatching { paddingMap["top"] }.getOrElse { 
        println("Error: ${it.message} - top")
        null
    }
    // Top goes through the same steps.
    val topProcessed = if (topValue is String && topValue.startsWith("{") && topValue.endsWith("}")) {
        val variableName = topValue.substring(1, topValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (topValue as? Number)?.toInt() ?: topValue as? Int
    }
    val top = topProcessed?.let { withVariables(it, paddingMap, "top".startsWith("gradient")) }
    val endValue = runCatching { paddingMap["end"] }.getOrElse { 
        println("Error: ${it.message} - end")
        null
    }
    // End goes through the same steps.
    val endProcessed = if (endValue is String && endValue.startsWith("{") && endValue.endsWith("}")) {
        val variableName = endValue.substring(1, endValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (endValue as? Number)?.toInt() ?: endValue as? Int
    }
    val end = endProcessed?.let { withVariables(it, paddingMap, "end".startsWith("gradient")) }
    val bottomValue = runCatching { paddingMap["bottom"] }.getOrElse { 
        println("Error: ${it.message} - bottom")
        null
    }
    // Bottom goes through the same steps.
    val bottomProcessed = if (bottomValue is String && bottomValue.startsWith("{") && bottomValue.endsWith("}")) {
        val variableName = bottomValue.substring(1, bottomValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (bottomValue as? Number)?.toInt() ?: bottomValue as? Int
    }
    val bottom = bottomProcessed?.let { withVariables(it, paddingMap, "bottom".startsWith("gradient")) }

    // The paddings add up: all 8, horizontal 4 and start 2 give 14 dp at the start, 12 dp at the
    // end, and 8 dp at the top and bottom.
    return this
        .ifNotNull(all) { v -> val modifier = this
            modifier.padding(v.dp)
        }
        .ifNotNull(horizontal) { v -> val modifier = this
            modifier.padding(horizontal = v.dp)
        }
        .ifNotNull(vertical) { v -> val modifier = this
            modifier.padding(vertical = v.dp)
        }
        .ifNotNull(start) { v -> val modifier = this
            modifier.padding(start = v.dp)
        }
        .ifNotNull(top) { v -> val modifier = this
            modifier.padding(top = v.dp)
        }
        .ifNotNull(end) { v -> val modifier = this
            modifier.padding(end = v.dp)
        }
        .ifNotNull(bottom) { v -> val modifier = this
            modifier.padding(bottom = v.dp)
        }
}

// Applies every padding value that is set; null values leave the modifier unchanged.
fun Modifier.paddingMap(
    padding: Int?,
    paddingHorizontal: Int?,
    paddingVertical: Int?,
    paddingStart: Int?,
    paddingTop: Int?,
    paddingEnd: Int?,
    paddingBottom: Int?
): Modifier {
    // Applies the values in the same order and with the same additive stacking as the map
    // overload, taking plain ints as dp.
    return this
        .ifNotNull(padding) { padding(it.dp) }
        .ifNotNull(paddingHorizontal) { padding(horizontal = it.dp) }
        .ifNotNull(paddingVertical) { padding(vertical = it.dp) }
        .ifNotNull(paddingStart) { padding(start = it.dp) }
        .ifNotNull(paddingTop) { padding(top = it.dp) }
        .ifNotNull(paddingEnd) { padding(end = it.dp) }
        .ifNotNull(paddingBottom) { padding(bottom = it.dp) }
}

/**
 * Returns null for an unsupported length or for any character that is not a hex digit.
 */
fun parseColor(colorStr: String): Color? {
    return try {
        var cleanColor = colorStr
        // The leading "#" is optional.
        if (cleanColor.startsWith("#")) {
            cleanColor = cleanColor.substring(1)
        }
        // The number of hex digits selects the format.
        when (cleanColor.length) {
            6 -> { // RRGGBB
                // ORs in a full alpha byte, so "FF0000" becomes 0xFFFF0000, which is opaque red.
                val colorInt = cleanColor.toLong(16) or 0x00000000FF000000L
                Color(colorInt)
            }
            8 -> { // AARRGGBB
                // Eight digits carry their own alpha: "80000000" is black at alpha 0x80.
                val colorInt = cleanColor.toLong(16)
                Color(colorInt)
            }
            3 -> { // RGB
                // Each digit is doubled, so "F0A" becomes "FFFF00AA" after the opaque alpha is
                // prefixed.
                val r = cleanColor[0].toString().repeat(2)
                val g = cleanColor[1].toString().repeat(2)
                val b = cleanColor[2].toString().repeat(2)
                val colorInt = "FF$r$g$b".toLong(16)
                Color(colorInt)
            }
            4 -> { // ARGB
                // The first digit is the alpha, so "8F00" expands to "88FF0000".
                val a = cleanColor[0].toString().repeat(2)
                val r = cleanColor[1].toString().repeat(2)
                val g = cleanColor[2].toString().repeat(2)
                val b = cleanColor[3].toString().repeat(2)
                val colorInt = "$a$r$g$b".toLong(16)
                Color(colorInt)
            }
            else -> null
        }
    } catch (e: Exception) {
        // A toLong failure on a non-hex digit lands here. Lengths other than 3, 4, 6 or 8 are
        // rejected by the when branch instead.
        null
    }
}

// Percentage-based padding helpers and the scrollMap modifier, which reads the
// scroll settings from a map and applies vertical and horizontal scrolling.
//
// Members used here, declared with the other MapModifier helpers:
//   fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier
//   private fun scrollMapLambda1(...): Modifier

private fun percentPaddingMapW(it: Int, value: Float): Float {
    // Divides first and then scales: a width of 400 with 10 percent gives 40.
    return (it * (value / 100))
}

private fun percentPaddingMapH(it: Int, value: Float): Float {
    // Uses the same formula as the width helper, applied to the height.
    return (it * (value / 100))
}

// Applies the same percentage to all four sides, relative to the given width and height.
private fun percentPaddingMapLambda0(width: Int, height: Int, modifier: Modifier, percent: Float): Modifier {
    // Each side is scaled along its own axis: 5 percent with a width of 360 and a height of 800
    // gives 18 dp at the start and end, and 40 dp at the top and bottom.
    return modifier.padding(
        start = Dp(percentPaddingMapW(width, percent)),
        top = Dp(percentPaddingMapH(height, percent)),
        end = Dp(percentPaddingMapW(width, percent)),
        bottom = Dp(percentPaddingMapH(height, percent))
    )
}

private fun percentPaddingMapLambda1(width: Int, modifier: Modifier, percent: Float): Modifier {
    // Horizontal padding takes the percentage of the width on both sides.
    return modifier.padding(horizontal = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda2(height: Int, modifier: Modifier, percent: Float): Modifier {
    // Vertical padding takes the percentage of the height on both the top and the bottom.
    return modifier.padding(vertical = Dp(percentPaddingMapH(height, percent)))
}

private fun percentPaddingMapLambda3(width: Int, modifier: Modifier, percent: Float): Modifier {
    // Only the start side, scaled by the width.
    return modifier.padding(start = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda4(height: Int, modifier: Modifier, percent: Float): Modifier {
    // Only the top side, scaled by the height.
    return modifier.padding(top = Dp(percentPaddingMapH(height, percent)))
}

private fun percentPaddingMapLambda5(width: Int, modifier: Modifier, percent: Float): Modifier {
    // Only the end side, scaled by the width.
    return modifier.padding(end = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda6(height: Int, modifier: Modifier, percent: Float): Modifier {
    // Only the bottom side, scaled by the height.
    return modifier.padding(bottom = Dp(percentPaddingMapH(height, percent)))
}

// Pads by percentages of the screen: "all", "horizontal", "vertical", "start", "top", "end", "bottom".
fun Modifier.percentPaddingMap(paddingMap: Map<String, Any?>, screenWidthDp: Int, screenHeightDp: Int): Modifier {
    // Only direct numbers are read here, with no "{name}" resolution and no withVariables, so a
    // string percentage is ignored.
    fun percent(key: String) = (paddingMap[key] as? Number)?.toFloat()
    // Like paddingMap, the percentages stack: all 5 plus start 5 on a 360 dp width gives 36 dp at
    // the start.
    return this
        .ifNotNull(percent("all")) { percentPaddingMapLambda0(screenWidthDp, screenHeightDp, this, it) }
        .ifNotNull(percent("horizontal")) { percentPaddingMapLambda1(screenWidthDp, this, it) }
        .ifNotNull(percent("vertical")) { percentPaddingMapLambda2(screenHeightDp, this, it) }
        .ifNotNull(percent("start")) { percentPaddingMapLambda3(screenWidthDp, this, it) }
        .ifNotNull(percent("top")) { percentPaddingMapLambda4(screenHeightDp, this, it) }
        .ifNotNull(percent("end")) { percentPaddingMapLambda5(screenWidthDp, this, it) }
        .ifNotNull(percent("bottom")) { percentPaddingMapLambda6(screenHeightDp, this, it) }
}

fun Modifier.scrollMap(
    map: Map<String, Any?>,
    horizontalScrollState: () -> ScrollState,
    verticalScrollState: () -> ScrollState,
): Modifier {
    // A nested "modifier" map, when present, replaces the given map for the scroll keys.
    val modifierUnsafe = runCatching { map["modifier"] }.onFailure {
        // A throwing read is logged and treated as absent.
        println("Error: ${it.message} - modifier")
    }.getOrNull()

    val modifierValue =
        if (modifierUnsafe is String && modifierUnsafe.startsWith("{") && modifierUnsafe.endsWith("}")) {
            val cleanString = modifierUnsafe.substring(1, modifierUnsafe.lastIndex)
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), cleanString)
            } else {
                getVariable(
                    map["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            // A reference that resolves to something other than a map gives null, and the outer
            // map is used instead.
            resVariable as? Map<String, Any?>
        } else {
            modifierUnsafe as? Map<String, Any?>
        }

    // The nested map, when present, is the only source for both scroll flags below.
    val modifierMap = modifierValue?.let {
        withVariables(it, map, "modifier".startsWith("gradient"))
    } ?: map

    // The verticalScroll flag must end up as a Boolean.
    val verticalUnsafe = runCatching { modifierMap["verticalScroll"] }.onFailure {
        println("Error: ${it.message} - verticalScroll")
    }.getOrNull()

    val verticalValue =
        if (verticalUnsafe is String && verticalUnsafe.startsWith("{") && verticalUnsafe.endsWith("}")) {
            val cleanString = verticalUnsafe.substring(1, verticalUnsafe.lastIndex)
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(), cleanString)
            } else {
                getVariable(
                    modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            // A resolved 1 or "true" is not a Boolean, so it becomes null and no scrolling is
            // added.
            resVariable as? Boolean
        } else {
            verticalUnsafe as? Boolean
        }

    val vertical = verticalValue?.let {
        withVariables(it, modifierMap, "verticalScroll".startsWith("gradient"))
    }

    // The horizontal flag is resolved the same way.
    val horizontalUnsafe = runCatching { modifierMap["horizontalScroll"] }.onFailure {
        println("Error: ${it.message} - horizontalScroll")
    }.getOrNull()

    val horizontalValue =
        if (horizontalUnsafe is String && horizontalUnsafe.startsWith("{") && horizontalUnsafe.endsWith("}")) {
            val cleanString = horizontalUnsafe.substring(1, horizontalUnsafe.lastIndex)
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(), cleanString)
            } else {
                getVariable(
                    modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            // Only a real Boolean survives.
            resVariable as? Boolean
        } else {
            horizontalUnsafe as? Boolean
        }

    val horizontal = horizontalValue?.let {
        withVariables(it, modifierMap, "horizontalScroll".startsWith("gradient"))
    }

    // Vertical scrolling is appended before horizontal. Each state provider is called only when
    // its flag is true.
    return this.ifNotNull(vertical) {
        // this is the empty Modifier supplied by ifNotNull.
        scrollMapLambda0(verticalScrollState, this, it)
    }.ifNotNull(horizontal) {
        scrollMapLambda1(horizontalScrollState, this, it)
    }
}

/**
 * modifier is the empty Modifier passed in by ifNotNull, so returning a new verticalScroll drops
 * nothing. False returns the empty Modifier and appends nothing.
 */
private fun scrollMapLambda0(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    if (enabled) {
        return Modifier.verticalScroll(scrollState())
    }
    return modifier
}

/**
 * Works the same way as the vertical helper, for horizontal scrolling.
 */
private fun scrollMapLambda1(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    if (enabled) {
        return Modifier.horizontalScroll(scrollState())
    }
    return modifier
}

// Holds the RowScope or ColumnScope of the enclosing container, if any.
val LocalContainerScope = compositionLocalOf<Any?> {
    // Null when no container has provided a scope, which disables weight.
    null
}

@Composable
fun Modifier.weightMap(map: Map<String, Any?>): Modifier {
    // Resolves the nested "modifier" map first, in the same way as baseMap.
    val flagKey = runCatching { map["modifier"] }
        .onFailure { println("Error: ${it.message} - modifier") }
        .getOrNull()
        .run {
            // A null value stays null whether or not the key exists.
            if (this == null) {
                if (!map.containsKey("modifier")) return@run null
                return@run null
            } else this
        }

    // A "{name}" value is resolved from the variables map; "#" marks a nested reference.
    val flagMod = if (flagKey is String && flagKey.startsWith("{") && flagKey.endsWith("}")) {
        val keyVar = flagKey.substring(1, flagKey.length - 1)
        val resVal = if (keyVar.contains("#")) {
            resolveNestedVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), keyVar)
        } else {
            getVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), keyVar)
        }
        // Map::class matches no numeric branch, so only a resolved map is kept.
        when (Map::class) {
            Float::class -> if (resVal is Number) resVal.toFloat() as Map<String, Any?> else resVal as? Map<String, Any?>
            Double::class -> if (resVal is Number) resVal.toDouble() as Map<String, Any?> else resVal as? Map<String, Any?>
            Int::class -> if (resVal is Number) resVal.toInt() as Map<String, Any?> else resVal as? Map<String, Any?>
            Long::class -> if (resVal is Number) resVal.toLong() as Map<String, Any?> else resVal as? Map<String, Any?>
            else -> resVal as? Map<String, Any?>
        }
    } else {
        // An inline map is kept; any other value gives null.
        when (Map::class) {
            Float::class -> if (flagKey is Number) flagKey.toFloat() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Double::class -> if (flagKey is Number) flagKey.toDouble() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Int::class -> if (flagKey is Number) flagKey.toInt() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Long::class -> if (flagKey is Number) flagKey.toLong() as Map<String, Any?> else flagKey as? Map<String, Any?>
            else -> flagKey as? Map<String, Any?>
        }
    }

    // With no nested map, the weight is read from the outer map.
    val safeDict = (flagMod?.let { withVariables(it, map, "modifier".startsWith("gradient")) } as Map<String, Any?>?) ?: map

    val weightKey = runCatching { safeDict["weight"] }
        .onFailure { println("Error: ${it.message} - weight") }
        .getOrNull()
        .run {
            // A null weight stays null whether or not the key exists.
            if (this == null) {
                if (!safeDict.containsKey("weight")) return@run null
                return@run null
            } else this
        }

    val weightFlag = if (weightKey is String && weightKey.startsWith("{") && weightKey.endsWith("}")) {
        val wkeyVar = weightKey.substring(1, weightKey.length - 1)
        val wresVal = if (wkeyVar.contains("#")) {
            resolveNestedVariable(safeDict["variables"] as? Map<String, Any?> ?: emptyMap(), wkeyVar)
        } else {
            getVariable(safeDict["variables"] as? Map<String, Any?> ?: emptyMap(), wkeyVar)
        }
        // Float::class matches the first branch, so any number becomes a Float: "{w}" with
        // variables {"w": 2} becomes 2f.
        when (Float::class) {
            Float::class -> if (wresVal is Number) wresVal.toFloat() else wresVal as? Float
            Double::class -> if (wresVal is Number) wresVal.toDouble() as Float else wresVal as? Float
            Int::class -> if (wresVal is Number) wresVal.toInt() as Float else wresVal as? Float
            Long::class -> if (wresVal is Number) wresVal.toLong() as Float else wresVal as? Float
            else -> wresVal as? Float
        }
    } else {
        when (Float::class) {
            // A literal weight such as 1 becomes 1f.
            Float::class -> if (weightKey is Number) weightKey.toFloat() else weightKey as? Float
            Double::class -> if (weightKey is Number) weightKey.toDouble() as Float else weightKey as? Float
            Int::class -> if (weightKey is Number) weightKey.toInt() as Float else weightKey as? Float
            Long::class -> if (weightKey is Number) weightKey.toLong() as Float else weightKey as? Float
            else -> weightKey as? Float
        }
    }

    val weightMod = weightFlag?.let { withVariables(it, safeDict, "weight".startsWith("gradient")) } as Float?
    // Weight only applies inside a Row or Column container.
    val modWeightApply = if (weightMod == null || weightMod <= 0f) null else {
        // weight is a member of RowScope and ColumnScope, so the scope must be the receiver, which
        // is why with is used. In any other container the value is ignored.
        when (val scopeContainer = LocalContainerScope.current) {
            is RowScope -> with(scopeContainer) { Modifier.weight(weightMod) }
            is ColumnScope -> with(scopeContainer) { Modifier.weight(weightMod) }
            else -> null
        }
    }

    // When no weight is applied, the empty Modifier is appended and nothing changes.
    return then(modWeightApply ?: Modifier)
}

/**
 * Left null unless a provider sets it; isDarkTheme turns null into false.
 */
val LocalDarkTheme = compositionLocalOf<Boolean?> { null }

// Reads a property (falling back to the default when it is absent), resolves "{variable}"
// references against the map's "variables", converts numbers to the requested type and
// applies the map's variables to the result.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Map<String, Any?>.resolveProperty(key: String, default: T?): T? {
    // An absent key takes the default, while a key present with a null value stays null at this
    // point.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        .let { if (it == null && !containsKey(key)) default else it }

    val value = if (raw is String &&
        raw.startsWith("{") &&
        raw.endsWith("}")
    ) {
        // Removes the braces to get the variable name.
        val fieldName = raw.substring(1, raw.lastIndex)
        if (fieldName.contains("#")) {
            resolveNestedVariable(
                this["variables"] as? Map<String, Any?> ?: emptyMap(),
                fieldName
            )
        } else {
            getVariable((this["variables"] as? Map<String, Any?>) ?: emptyMap(), fieldName)
        }
    } else {
        raw
    }

    // When conversion fails, the default is used instead: a cornerRadius of "big" with a default
    // of 0 gives 0.
    val converted: T? = when (T::class) {
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    } ?: default

    // In every shown call the key does not start with "gradient", so the flag passed here is
    // false.
    return converted?.let { withVariables(it, this, key.startsWith("gradient")) } as T?
}

@Composable
fun Modifier.backgroundMap(
    map: Map<String, Any?>,
    darkTheme: Boolean
): Modifier {
    // The nested "modifier" map, when it resolves, replaces the outer map for the background keys.
    val modelRaw = map.resolveProperty<Map<String, Any?>>("modifier", null)

    val merged = modelRaw ?: map

    // background
    val backgroundMap = merged.resolveProperty<Map<String, Any?>>("background", null)
        ?: return this

    // The colour string is resolved against the background map's own variables.
    val color = backgroundMap.resolveProperty<String>("color", null)

    // The gradient settings map is passed on to createLinearGradientBrush.
    val linearGradient = backgroundMap.resolveProperty<Map<String, Any?>>("linearGradient", null)

    // A cornerRadius of 12.5 becomes 12 and gives 12 dp rounded corners. When the key is absent
    // the default of 0 gives square corners.
    val cornerRadiusValue = backgroundMap.resolveProperty("cornerRadius", 0) as Int

    // A solid colour takes precedence, so a linearGradient is ignored whenever a colour is set.
    return when {
        // The colour is passed to resolveColor together with the theme flag.
        color != null -> background(
            color = resolveColor(color, darkTheme),
            shape = RoundedCornerShape(cornerRadiusValue.dp)
        )

        // A null brush, from fewer than two usable stops or a failure while building it, leaves
        // the modifier unchanged.
        linearGradient != null -> {
            val brush = createLinearGradientBrush(linearGradient, darkTheme)
            brush?.let { background(it, RoundedCornerShape(cornerRadiusValue.dp)) } ?: this
        }

        else -> this
    }
}
