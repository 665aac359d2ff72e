/*
 * Renders a Compose Box from a map-based component description. The "children" and
 * "contentAlignment" entries are each read from the map, and a string of the form "{key}" is
 * resolved through the map's "variables" entry, through resolveNestedVariable when the key
 * contains "#". Each result is then passed through withVariables. The alignment name becomes an
 * Alignment constant, the modifier is built by map and then scrollMap, and each child map is drawn
 * by DynamicComponent.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evritec.composeremote.utils.getVariable

@Composable
fun Box(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    // Child components rendered inside the Box; a "{name}" string refers to a layout variable
    val children = runCatching { componentMap["children"] }
        .onFailure { println("Error: ${it.message} - children") }
        .getOrNull()
        ?: if (!componentMap.containsKey("children")) emptyList<Map<String, Any>>() else null
    // substring(1, lastIndex) drops both braces, so "{items}" gives the key "items".
    val childrenValue = if (children is String && children.startsWith("{") && children.endsWith("}")) {
        val key = children.substring(1, children.lastIndex)
        // Keys containing "#" point into nested variables
        if (key.contains("#")) {
            resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            getVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), key)
        }
    } else {
        children
    }
    // A value that is not a List falls back to an empty list, so nothing is drawn; the third
    // argument is always false because "children" does not start with "gradient".
    val childrenResolvedList = ((childrenValue as? List<*>) ?: emptyList<Map<String, Any>>())
        .let { withVariables(it, componentMap, "children".startsWith("gradient")) } as List<Map<String, Any>>

    // Alignment name of the Box content, one of the Alignment constants; defaults to "Center"
    val contentAlignmentName = runCatching { componentMap["contentAlignment"] }
        .onFailure { println("Error: ${it.message} - contentAlignment") }
        .getOrNull()
        ?: if (!componentMap.containsKey("contentAlignment")) "Center" else null
    val contentAlignmentValue = if (
        contentAlignmentName is String &&
        contentAlignmentName.startsWith("{") &&
        contentAlignmentName.endsWith("}")
    ) {
        val key = contentAlignmentName.substring(1, contentAlignmentName.lastIndex)
        if (key.contains("#")) {
            resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            getVariable((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), key)
        }
    } else {
        contentAlignmentName
    }
    // A non-String value falls back to "Center".
    val contentAlignmentResolved = ((contentAlignmentValue as? String) ?: "Center")
        .let { withVariables(it, componentMap, "contentAlignment".startsWith("gradient")) } as String

    // Unknown names such as "Top" also end up as Alignment.Center.
    val contentAlignment = when (contentAlignmentResolved) {
        "TopStart" -> Alignment.TopStart
        "TopCenter" -> Alignment.TopCenter
        "TopEnd" -> Alignment.TopEnd
        "CenterStart" -> Alignment.CenterStart
        "Center" -> Alignment.Center
        "CenterEnd" -> Alignment.CenterEnd
        "BottomStart" -> Alignment.BottomStart
        "BottomCenter" -> Alignment.BottomCenter
        "BottomEnd" -> Alignment.BottomEnd
        else -> Alignment.Center
    }

    // Both states are remembered on every composition so that the remember calls keep the same
    // order. scrollMap receives them as lambdas.
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState = rememberScrollState()

    val modifierWithMap = modifier.map(componentMap)
    val finalModifier = modifierWithMap.scrollMap(
        componentMap,
        { horizontalScrollState },
        { verticalScrollState }
    )

    // The full name is needed to reach the Compose Box instead of this function, which has the
    // same name.
    androidx.compose.foundation.layout.Box(
        modifier = finalModifier,
        contentAlignment = contentAlignment,
    ) {
        // Children are drawn in list order, so later entries are stacked over earlier ones.
        childrenResolvedList.forEach {
            DynamicComponent(it)
        }
    }
}
