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

    // A missing key and a key mapped to null both end up as null. A missing key stops here, and a
    // null value fails the Map cast in the else branch.
    val modifierVariableValue = if (modifierRaw == null && !map.containsKey("modifier")) {
        null
    } else if (modifierRaw is String && modifierRaw.startsWith("{") && modifierRaw.endsWith("}")) {
        // This drops the surrounding braces, so "{card}" gives the variable name "card". A name
        // containing "#" goes through resolveNestedVariable instead of getVariable.
        val rawVarName = modifierRaw.substring(1, modifierRaw.lastIndex)
        val rawValue = if (rawVarName.contains("#")) {
            // Unlike the lookup in the else branch, this cast throws when "variables" is missing
            // or is not a map. It sits outside runCatching, so the exception leaves baseMap.
            val variablePair = map["variables"] as Map<String, Any?>
            resolveNestedVariable(variablePair, rawVarName)
        } else {
            // Missing or non-map "variables" falls back to an empty map, so the lookup runs
            // against no variables instead of failing.
            getVariable(map["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
        }
        // The subject is Map::class, so only the else branch is ever taken, and the numeric
        // branches never run. A value that is not a Map, such as a number or a string, becomes
        // null, and the whole modifier entry is then ignored.
        when (Map::class) {
            Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
            Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
            Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
            Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
            else -> rawValue as? Map<*, *>
        } ?: null
    } else {
        when (Map::class) {
            Float::class -> if (modifierRaw is Number) modifierRaw.toFloat() else modifierRaw as? Map<*, *>
            Double::class -> if (modifierRaw is Number) modifierRaw.toDouble() else modifierRaw as? Map<*, *>
            Int::class -> if (modifierRaw is Number) modifierRaw.toInt() else modifierRaw as? Map<*, *>
            Long::class -> if (modifierRaw is Number) modifierRaw.toLong() else modifierRaw as? Map<*, *>
            else -> modifierRaw as? Map<*, *>
        } ?: null
    }

    // With no usable "modifier" entry, the layout keys below are read from the top-level map
    // itself. The third argument is always false, because "modifier" does not start with
    // "gradient".
    val modifierValue = modifierVariableValue
        ?.let { withVariables(it, map, "modifier".startsWith("gradient")) as Map<String, Any?>? }
        ?: map


// width
val widthRaw = runCatching { modifierValue["width"] }
    .onFailure { println("Error: ${it.message} - ${"width"}") }
    .getOrNull()

// Absent and null are treated the same way as for "modifier". Later keys read modifierValue, which
// may be the top-level map.
val widthVariableValue = if (widthRaw == null && !modifierValue.containsKey("width")) {
    null
} else if (widthRaw is String && widthRaw.startsWith("{") && widthRaw.endsWith("}")) {
    val rawVarName = widthRaw.substring(1, widthRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        // This also throws when "variables" is absent from modifierValue, the same as the cast for
        // "modifier".
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only the else branch is reached, so width must already be an Int. A width of 16 gives 16,
    // while 16.5 or "16" gives null and no width is applied.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    when (Int::class) {
        Float::class -> if (widthRaw is Number) widthRaw.toFloat() else widthRaw as? Int
        Double::class -> if (widthRaw is Number) widthRaw.toDouble() else widthRaw as? Int
        Int::class -> if (widthRaw is Number) widthRaw.toInt() else widthRaw as? Int
        Long::class -> if (widthRaw is Number) widthRaw.toLong() else widthRaw as? Int
        else -> widthRaw as? Int
    } ?: null
}

// The result is cast to Int?, so withVariables must return an Int or null for this key. The
// gradient flag is false here.
val widthValue = widthVariableValue
    ?.let { withVariables(it, modifierValue, "width".startsWith("gradient")) as Int? }


// height
val heightRaw = runCatching { modifierValue["height"] }
    .onFailure { println("Error: ${it.message} - ${"height"}") }
    .getOrNull()

val heightVariableValue = if (heightRaw == null && !modifierValue.containsKey("height")) {
    null
} else if (heightRaw is String && heightRaw.startsWith("{") && heightRaw.endsWith("}")) {
    val rawVarName = heightRaw.substring(1, heightRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Like width, height accepts only an Int value, and any other type leaves the height unset.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    when (Int::class) {
        Float::class -> if (heightRaw is Number) heightRaw.toFloat() else heightRaw as? Int
        Double::class -> if (heightRaw is Number) heightRaw.toDouble() else heightRaw as? Int
        Int::class -> if (heightRaw is Number) heightRaw.toInt() else heightRaw as? Int
        Long::class -> if (heightRaw is Number) heightRaw.toLong() else heightRaw as? Int
        else -> heightRaw as? Int
    } ?: null
}

val heightValue = heightVariableValue
    ?.let { withVariables(it, modifierValue, "height".startsWith("gradient")) as Int? }


// size
val sizeRaw = runCatching { modifierValue["size"] }
    .onFailure { println("Error: ${it.message} - ${"size"}") }
    .getOrNull()

val sizeVariableValue = if (sizeRaw == null && !modifierValue.containsKey("size")) {
    null
} else if (sizeRaw is String && sizeRaw.startsWith("{") && sizeRaw.endsWith("}")) {
    val rawVarName = sizeRaw.substring(1, sizeRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Size accepts only an Int too. A value of 48 becomes size(48.dp) at the head of the chain.
    when (Int::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Int
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Int
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Int
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Int
        else -> rawValue as? Int
    } ?: null
} else {
    when (Int::class) {
        Float::class -> if (sizeRaw is Number) sizeRaw.toFloat() else sizeRaw as? Int
        Double::class -> if (sizeRaw is Number) sizeRaw.toDouble() else sizeRaw as? Int
        Int::class -> if (sizeRaw is Number) sizeRaw.toInt() else sizeRaw as? Int
        Long::class -> if (sizeRaw is Number) sizeRaw.toLong() else sizeRaw as? Int
        else -> sizeRaw as? Int
    } ?: null
}

val sizeValue = sizeVariableValue
    ?.let { withVariables(it, modifierValue, "size".startsWith("gradient")) as Int? }


// fillMaxWidth
val fillMaxWidthRaw = runCatching { modifierValue["fillMaxWidth"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxWidth"}") }
    .getOrNull()

val fillMaxWidthVariableValue = if (fillMaxWidthRaw == null && !modifierValue.containsKey("fillMaxWidth")) {
    null
} else if (fillMaxWidthRaw is String && fillMaxWidthRaw.startsWith("{") && fillMaxWidthRaw.endsWith("}")) {
    val rawVarName = fillMaxWidthRaw.substring(1, fillMaxWidthRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Only a real Boolean passes. The string "true" or the number 1 gives null, so fillMaxWidth is
    // not applied.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    when (Boolean::class) {
        Float::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toFloat() else fillMaxWidthRaw as? Boolean
        Double::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toDouble() else fillMaxWidthRaw as? Boolean
        Int::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toInt() else fillMaxWidthRaw as? Boolean
        Long::class -> if (fillMaxWidthRaw is Number) fillMaxWidthRaw.toLong() else fillMaxWidthRaw as? Boolean
        else -> fillMaxWidthRaw as? Boolean
    } ?: null
}

// A value of false leaves the modifier unchanged at the chain step, so it behaves the same as a
// missing key.
val fillMaxWidthValue = fillMaxWidthVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxWidth".startsWith("gradient")) as Boolean? }


// fillMaxHeight
val fillMaxHeightRaw = runCatching { modifierValue["fillMaxHeight"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxHeight"}") }
    .getOrNull()

val fillMaxHeightVariableValue = if (fillMaxHeightRaw == null && !modifierValue.containsKey("fillMaxHeight")) {
    null
} else if (fillMaxHeightRaw is String && fillMaxHeightRaw.startsWith("{") && fillMaxHeightRaw.endsWith("}")) {
    val rawVarName = fillMaxHeightRaw.substring(1, fillMaxHeightRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // The same rule applies as for fillMaxWidth: only a Boolean value is used.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    when (Boolean::class) {
        Float::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toFloat() else fillMaxHeightRaw as? Boolean
        Double::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toDouble() else fillMaxHeightRaw as? Boolean
        Int::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toInt() else fillMaxHeightRaw as? Boolean
        Long::class -> if (fillMaxHeightRaw is Number) fillMaxHeightRaw.toLong() else fillMaxHeightRaw as? Boolean
        else -> fillMaxHeightRaw as? Boolean
    } ?: null
}

val fillMaxHeightValue = fillMaxHeightVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxHeight".startsWith("gradient")) as Boolean? }


// fillMaxSize
val fillMaxSizeRaw = runCatching { modifierValue["fillMaxSize"] }
    .onFailure { println("Error: ${it.message} - ${"fillMaxSize"}") }
    .getOrNull()

val fillMaxSizeVariableValue = if (fillMaxSizeRaw == null && !modifierValue.containsKey("fillMaxSize")) {
    null
} else if (fillMaxSizeRaw is String && fillMaxSizeRaw.startsWith("{") && fillMaxSizeRaw.endsWith("}")) {
    val rawVarName = fillMaxSizeRaw.substring(1, fillMaxSizeRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // The same rule applies as for fillMaxWidth: only a Boolean value is used.
    when (Boolean::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Boolean
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Boolean
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Boolean
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Boolean
        else -> rawValue as? Boolean
    } ?: null
} else {
    when (Boolean::class) {
        Float::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toFloat() else fillMaxSizeRaw as? Boolean
        Double::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toDouble() else fillMaxSizeRaw as? Boolean
        Int::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toInt() else fillMaxSizeRaw as? Boolean
        Long::class -> if (fillMaxSizeRaw is Number) fillMaxSizeRaw.toLong() else fillMaxSizeRaw as? Boolean
        else -> fillMaxSizeRaw as? Boolean
    } ?: null
}

val fillMaxSizeValue = fillMaxSizeVariableValue
    ?.let { withVariables(it, modifierValue, "fillMaxSize".startsWith("gradient")) as Boolean? }


// padding
val paddingRaw = runCatching { modifierValue["padding"] }
    .onFailure { println("Error: ${it.message} - ${"padding"}") }
    .getOrNull()

// Padding follows the same variable rules. A "{name}" string is resolved through the variables of
// modifierValue.
val paddingVariableValue = if (paddingRaw == null && !modifierValue.containsKey("padding")) {
    null
} else if (paddingRaw is String && paddingRaw.startsWith("{") && paddingRaw.endsWith("}")) {
    val rawVarName = paddingRaw.substring(1, paddingRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Padding must be a map with start, top, end and bottom keys. A single number here gives null,
    // so no padding is applied.
    when (Map::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
        else -> rawValue as? Map<*, *>
    } ?: null
} else {
    when (Map::class) {
        Float::class -> if (paddingRaw is Number) paddingRaw.toFloat() else paddingRaw as? Map<*, *>
        Double::class -> if (paddingRaw is Number) paddingRaw.toDouble() else paddingRaw as? Map<*, *>
        Int::class -> if (paddingRaw is Number) paddingRaw.toInt() else paddingRaw as? Map<*, *>
        Long::class -> if (paddingRaw is Number) paddingRaw.toLong() else paddingRaw as? Map<*, *>
        else -> paddingRaw as? Map<*, *>
    } ?: null
}

// The cast assumes that withVariables keeps the map shape for padding.
val paddingValue = paddingVariableValue
    ?.let { withVariables(it, modifierValue, "padding".startsWith("gradient")) as Map<String, Any?>? }


// percentPadding
val percentPaddingRaw = runCatching { modifierValue["percentPadding"] }
    .onFailure { println("Error: ${it.message} - ${"percentPadding"}") }
    .getOrNull()

val percentPaddingVariableValue = if (percentPaddingRaw == null && !modifierValue.containsKey("percentPadding")) {
    null
} else if (percentPaddingRaw is String && percentPaddingRaw.startsWith("{") && percentPaddingRaw.endsWith("}")) {
    val rawVarName = percentPaddingRaw.substring(1, percentPaddingRaw.lastIndex)
    val rawValue = if (rawVarName.contains("#")) {
        val variablePair = modifierValue["variables"] as Map<String, Any?>
        resolveNestedVariable(variablePair, rawVarName)
    } else {
        getVariable(modifierValue["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), rawVarName)
    }
    // Percent padding must also be a map. A bare number is dropped, the same as for padding.
    when (Map::class) {
        Float::class -> if (rawValue is Number) rawValue.toFloat() else rawValue as? Map<*, *>
        Double::class -> if (rawValue is Number) rawValue.toDouble() else rawValue as? Map<*, *>
        Int::class -> if (rawValue is Number) rawValue.toInt() else rawValue as? Map<*, *>
        Long::class -> if (rawValue is Number) rawValue.toLong() else rawValue as? Map<*, *>
        else -> rawValue as? Map<*, *>
    } ?: null
} else {
    when (Map::class) {
        Float::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toFloat() else percentPaddingRaw as? Map<*, *>
        Double::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toDouble() else percentPaddingRaw as? Map<*, *>
        Int::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toInt() else percentPaddingRaw as? Map<*, *>
        Long::class -> if (percentPaddingRaw is Number) percentPaddingRaw.toLong() else percentPaddingRaw as? Map<*, *>
        else -> percentPaddingRaw as? Map<*, *>
    } ?: null
}

// Each side is a percentage of a screen dimension. With screenWidthDp 360 and start 10, start is
// 360 * 10 / 100 = 36dp. With screenHeightDp 800 and top 5, top is 40dp. Fractions are kept,
// because the math is in Float.
val percentPaddingValue = percentPaddingVariableValue
    ?.let { withVariables(it, modifierValue, "percentPadding".startsWith("gradient")) as Map<String, Any?>? }

    // Compose applies these in chain order, and an earlier size constraint limits the later ones.
    // When size and width are both given, size wins. Padding comes last, so it is taken from
    // inside the sized area and does not add to it.
    return ifNotNull(sizeValue) { size(it.dp) }
            .ifNotNull(fillMaxHeightValue) { if (it) fillMaxHeight() else this }
            .ifNotNull(fillMaxWidthValue) { if (it) fillMaxWidth() else this }
            .ifNotNull(fillMaxSizeValue) { if (it) fillMaxSize() else this }
            .ifNotNull(heightValue) { height(it.dp) }
            .ifNotNull(widthValue) { width(it.dp) }
            .ifNotNull(paddingValue) {
                // Missing sides default to 0dp. Fractional numbers are truncated by toInt, so 12.7
                // becomes 12dp. If both padding and percentPadding are set, both are applied one
                // after the other.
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
