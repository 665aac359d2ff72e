package com.evritec.composeremote.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.utils.getVariable

/**
 * The default is null rather than false, so "no provider" can be told apart from an explicit light
 * theme.
 */
private val LocalDarkTheme = compositionLocalOf<Boolean?> { null }

@Composable
fun isDarkTheme(): Boolean {
    // With no provider in the composition, the theme is treated as light.
    return LocalDarkTheme.current ?: false
}

@Composable
fun Modifier.map(
    map: Map<String, Any?>,
    isDark: Boolean = isDarkTheme()
): Modifier {
    val windowWidth = LocalWindowInfo.current.containerSize.width
    val windowHeight = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    // The container size is in pixels and is converted to dp. For example, 1080 px at density 2.75
    // gives about 392.7 dp, which becomes 392 below after truncation.
    val (screenWidthDp, screenHeightDp) = with(density) { windowWidth.toDp() to windowHeight.toDp() }
    // Order matters in a Compose modifier chain, because each modifier wraps the ones that follow
    // it. Reordering these calls can change layout and drawing.
    return this
        .baseMap(map, screenWidthDp.value.toInt(), screenHeightDp.value.toInt())
        .weightMap(map)
        .backgroundMap(map, isDark)
        .insetsMap(map)
}

/**
 * Reads the keys "all", "horizontal", "vertical", "start", "top", "end" and "bottom". Each one is
 * either a number or a "{name}" variable reference. Anything that does not resolve to a number
 * ends up as null.
 */
fun Modifier.paddingMap(paddingMap: Map<String, Any?>): Modifier {
    // A value written as "{name}" is looked up in the "variables" entry of the map;
    // names containing '#' are resolved as nested variables.
    val allValue = runCatching { paddingMap["all"] }.getOrElse { 
        // A failed lookup is logged and treated the same as a missing key.
        println("Error: ${it.message} - all")
        null
    }
    // Only a string wrapped in braces counts as a reference. A plain string such as "8" does not
    // match either branch and yields null. A fractional number is truncated, so 8.7 becomes 8.
    val allProcessed = if (allValue is String && allValue.startsWith("{") && allValue.endsWith("}")) {
        val variableName = allValue.substring(1, allValue.length - 1)
        val variables = if (variableName.contains("#")) {
            // Unlike the plain lookup below, this hard cast requires the "variables" entry to be
            // present and to be a map.
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (allValue as? Number)?.toInt() ?: allValue as? Int
    }
    // The flag is always false here because the key does not start with "gradient". The same holds
    // for every key below.
    val all = allProcessed?.let { it.withVariables(paddingMap, "all".startsWith("gradient")) }
    val horizontalValue = runCatching { paddingMap["horizontal"] }.getOrElse { 
        println("Error: ${it.message} - horizontal")
        null
    }
    val horizontalProcessed = if (horizontalValue is String && horizontalValue.startsWith("{") && horizontalValue.endsWith("}")) {
        val variableName = horizontalValue.substring(1, horizontalValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (horizontalValue as? Number)?.toInt() ?: horizontalValue as? Int
    }
    val horizontal = horizontalProcessed?.let { it.withVariables(paddingMap, "horizontal".startsWith("gradient")) }
    val verticalValue = runCatching { paddingMap["vertical"] }.getOrElse { 
        println("Error: ${it.message} - vertical")
        null
    }
    val verticalProcessed = if (verticalValue is String && verticalValue.startsWith("{") && verticalValue.endsWith("}")) {
        val variableName = verticalValue.substring(1, verticalValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (verticalValue as? Number)?.toInt() ?: verticalValue as? Int
    }
    val vertical = verticalProcessed?.let { it.withVariables(paddingMap, "vertical".startsWith("gradient")) }
    val startValue = runCatching { paddingMap["start"] }.getOrElse { 
        println("Error: ${it.message} - start")
        null
    }
    val startProcessed = if (startValue is String && startValue.startsWith("{") && startValue.endsWith("}")) {
        val variableName = startValue.substring(1, startValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (startValue as? Number)?.toInt() ?: startValue as? Int
    }
    val start = startProcessed?.let { it.withVariables(paddingMap, "start".startsWith("gradient")) }
    val topValue = runCatching { paddingMap["top"] }.getOrElse { 
        println("Error: ${it.message} - top")
        null
    }
    val topProcessed = if (topValue is String && topValue.startsWith("{") && topValue.endsWith("}")) {
        val variableName = topValue.substring(1, topValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (topValue as? Number)?.toInt() ?: topValue as? Int
    }
    val top = topProcessed?.let { it.withVariables(paddingMap, "top".startsWith("gradient")) }
    val endValue = runCatching { paddingMap["end"] }.getOrElse { 
        println("Error: ${it.message} - end")
        null
    }
    val endProcessed = if (endValue is String && endValue.startsWith("{") && endValue.endsWith("}")) {
        val variableName = endValue.substring(1, endValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (endValue as? Number)?.toInt() ?: endValue as? Int
    }
    val end = endProcessed?.let { it.withVariables(paddingMap, "end".startsWith("gradient")) }
    val bottomValue = runCatching { paddingMap["bottom"] }.getOrElse { 
        println("Error: ${it.message} - bottom")
        null
    }
    val bottomProcessed = if (bottomValue is String && bottomValue.startsWith("{") && bottomValue.endsWith("}")) {
        val variableName = bottomValue.substring(1, bottomValue.length - 1)
        val variables = if (variableName.contains("#")) {
            resolveNestedVariable(paddingMap["variables"] as Map<String, Any?>, variableName)
        } else {
            getVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
        (variables as? Number)?.toInt() ?: variables as? Int
    } else {
        (bottomValue as? Number)?.toInt() ?: bottomValue as? Int
    }
    val bottom = bottomProcessed?.let { it.withVariables(paddingMap, "bottom".startsWith("gradient")) }

    // Consecutive padding modifiers add up rather than replace each other. For example, all = 8
    // and horizontal = 4 give 12 dp left and right and 8 dp top and bottom.
    return this
        .ifNotNull(all) { modifier, v ->
            modifier.padding(v.dp)
        }
        .ifNotNull(horizontal) { modifier, v ->
            modifier.padding(horizontal = v.dp)
        }
        .ifNotNull(vertical) { modifier, v ->
            modifier.padding(vertical = v.dp)
        }
        .ifNotNull(start) { modifier, v ->
            modifier.padding(start = v.dp)
        }
        .ifNotNull(top) { modifier, v ->
            modifier.padding(top = v.dp)
        }
        .ifNotNull(end) { modifier, v ->
            modifier.padding(end = v.dp)
        }
        .ifNotNull(bottom) { modifier, v ->
            modifier.padding(bottom = v.dp)
        }
}
