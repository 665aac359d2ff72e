/*
 * Renders a horizontal row from a map-based component description. Each of three settings
 * (children, horizontalArrangement, verticalAlignment) is read with a default. A string wrapped in
 * braces is resolved through the map under "variables", and each result passes through
 * withVariables. The arrangement and alignment names then become Compose values. Children are
 * drawn by DynamicComponent inside a LocalContainerScope provider, and the modifier chain applies
 * map and then scrollMap with two remembered scroll states.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evritec.composeremote.utils.getVariable

@Composable
fun Row(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Read failures are logged and treated as a missing value; an absent key falls back to the default
    val componentChildren = runCatching { componentMap["children"] }
        .onFailure { println("Error: ${it.message} - children") }
        .getOrNull()
        .let { if (it == null && !componentMap.containsKey("children")) emptyList<Map<String, Any>>() else it }
    // A string such as "{items}" is looked up as a variable and must resolve to a list, otherwise
    // the row gets no children. A list is taken directly, and any other value, including a present
    // null, yields an empty list.
    val childrenList = when {
        componentChildren is String && componentChildren.startsWith("{") && componentChildren.endsWith("}") -> {
            // Dropping the first and last characters strips the braces, so "{rows}" becomes the
            // key "rows".
            val variableKey = componentChildren.substring(1, componentChildren.length - 1)
            // Keys containing '#' go through resolveNestedVariable and plain keys through
            // getVariable, both reading the same "variables" map, which is replaced by an empty
            // map when missing or not a map.
            val resolvedValue = if (variableKey.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            }
            @Suppress("UNCHECKED_CAST")
            resolvedValue as? List<Map<String, Any>> ?: emptyList()
        }
        @Suppress("UNCHECKED_CAST")
        componentChildren is List<*> -> componentChildren as? List<Map<String, Any>> ?: emptyList()
        else -> emptyList()
    }.let { withVariables(it, componentMap, "children".startsWith("gradient")) } as List<Map<String, Any>>

    // An absent key defaults to "Start". A key present with a null value stays null here and still
    // ends as "Start" through the fallback below.
    val componentHorizontal = runCatching { componentMap["horizontalArrangement"] }
        .onFailure { println("Error: ${it.message} - horizontalArrangement") }
        .getOrNull()
        .let { if (it == null && !componentMap.containsKey("horizontalArrangement")) "Start" else it }
    val horizontal = when {
        componentHorizontal is String && componentHorizontal.startsWith("{") && componentHorizontal.endsWith("}") -> {
            val variableKey = componentHorizontal.substring(1, componentHorizontal.length - 1)
            val resolvedValue = if (variableKey.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            }
            // A variable that is missing or resolves to a non-string falls back to "Start",
            // matching the absent-key default.
            resolvedValue as? String ?: "Start"
        }
        else -> (componentHorizontal as? String) ?: "Start"
    }.let { withVariables(it, componentMap, "horizontalArrangement".startsWith("gradient")) } as String

    val componentAlignment = runCatching { componentMap["verticalAlignment"] }
        .onFailure { println("Error: ${it.message} - verticalAlignment") }
        .getOrNull()
        .let { if (it == null && !componentMap.containsKey("verticalAlignment")) "Top" else it }
    // Same resolution as horizontalArrangement, with "Top" as the default for absent keys,
    // unresolved variables and non-string values.
    val alignment = when {
        componentAlignment is String && componentAlignment.startsWith("{") && componentAlignment.endsWith("}") -> {
            val variableKey = componentAlignment.substring(1, componentAlignment.length - 1)
            val resolvedValue = if (variableKey.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                resolveNestedVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            } else {
                @Suppress("UNCHECKED_CAST")
                getVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
            }
            resolvedValue as? String ?: "Top"
        }
        else -> (componentAlignment as? String) ?: "Top"
    }.let { withVariables(it, componentMap, "verticalAlignment".startsWith("gradient")) } as String

    // Names are matched exactly and case-sensitively, so "start" or an unknown name such as
    // "Middle" lands on Arrangement.Start.
    val horizontalArrangement: Arrangement.Horizontal = when (horizontal) {
        "SpaceAround" -> Arrangement.SpaceAround
        "SpaceBetween" -> Arrangement.SpaceBetween
        "SpaceEvenly" -> Arrangement.SpaceEvenly
        "End" -> Arrangement.End
        "Start" -> Arrangement.Start
        "Center" -> Arrangement.Center
        else -> Arrangement.Start
    }

    // Only "Bottom" and "CenterVertically" are recognized, and every other string, including
    // "Top", yields Alignment.Top.
    val verticalAlignment: Alignment.Vertical = when (alignment) {
        "Bottom" -> Alignment.Bottom
        "CenterVertically" -> Alignment.CenterVertically
        else -> Alignment.Top
    }

    // Both states are remembered so scroll positions survive recomposition, and they are passed to
    // scrollMap as lambdas.
    val scrollState = rememberScrollState()
    val secondScrollState = rememberScrollState()

    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .map(componentMap)
            .scrollMap(componentMap, { scrollState }, { secondScrollState }),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment
    ) {
        // Publishes this RowScope through LocalContainerScope so that the children's
        // DynamicComponent calls can read the enclosing row scope.
        CompositionLocalProvider(LocalContainerScope provides this) {
            // Children render in list order, and an empty list leaves the row drawn with only its
            // modifiers.
            childrenList.forEach { child ->
                DynamicComponent(child)
            }
        }
    }
}
