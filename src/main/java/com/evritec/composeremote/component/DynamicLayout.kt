/*
 * Renders a layout tree described by plain maps as Compose UI. DynamicLayoutWithVariables merges
 * the layout's variables, themes and caller overrides, installs them with
 * LayoutVariables.setVariables, and fixes the dark-theme flag. It then passes the layout map to
 * DynamicComponent, which reads its "type" entry, resolves a braced variable reference and
 * dispatches to the matching component composable with the merged map.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.evritec.composeremote.component.features.FeaturesTable
import com.evritec.composeremote.utils.LayoutVariables
import com.evritec.composeremote.utils.LocalVariables
import com.evritec.composeremote.utils.getVariable

@Composable
fun DynamicComponent(map: Map<String, Any?>, modifier: Modifier = Modifier) {
    // With Map plus, right-hand entries win, so values from LocalVariables override same-named
    // keys in the component's own map.
    val variables = map + LocalVariables.current
    val type = runCatching { variables["type"] }.onFailure {
        println("Error: ${it.message} - type")
    }.getOrNull() ?: variables["type"] ?: ""
    
    // A type such as "{kind}" becomes the key "kind" and is looked up in the nested "variables"
    // map; keys containing "#" use nested resolution, and a non-String result becomes "".
    val typeResolved = if (type is String && type.startsWith("{") && type.endsWith("}")) {
        val varKey = type.substring(1, type.lastIndex)
        val resolvedType = if ("#" in varKey) {
            resolveNestedVariable(variables["variables"] as? Map<String, Any?> ?: emptyMap(), varKey)
        } else {
            getVariable(variables["variables"] as? Map<String, Any?> ?: emptyMap(), varKey)
        }
        resolvedType as? String ?: ""
    } else {
        type as? String ?: ""
    }
    
    val advance = "type".startsWith("gradient")
    // An unrecognised or empty type matches no branch and renders nothing.
    when (withVariables(typeResolved, variables, advance) as String) {
        "Spacer" -> Spacer(variables, modifier)
        "Row" -> Row(variables, modifier)
        "Column" -> Column(variables, modifier)
        "Box" -> Box(variables, modifier)
        "Text" -> Text(variables, modifier)
        "Button" -> Button(variables, modifier)
        "Image" -> Image(variables, modifier)
        "HorizontalPager" -> HorizontalPager(variables, modifier)
        "GradientBox" -> SimpleGradientBox(variables, modifier)
        "FeaturesTable" -> FeaturesTable(variables, modifier)
        else -> {}
    }
}

@Composable
fun DynamicLayoutWithVariables(
    layoutWithVariables: LayoutWithVariables,
    map: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onFormatError: (String) -> Unit = {}
) {
    // Later maps win on duplicate keys: caller entries override themes, which override layout
    // variables.
    val allVariables = layoutWithVariables.variables + layoutWithVariables.themes + map
    LayoutVariables.setVariables(allVariables) {
        // A dark-theme value already provided by an enclosing scope takes precedence; only null
        // falls back to the system setting.
        val isDarkMode = LocalDarkTheme.current ?: isSystemInDarkTheme()
        CompositionLocalProvider(LocalDarkTheme provides isDarkMode) {
            DynamicComponent(map = layoutWithVariables.layout + LocalVariables.current, modifier = modifier)
        }
    }
}
