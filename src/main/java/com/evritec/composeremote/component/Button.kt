/*
 * Renders a button described by a property map. Each property goes through the same steps: it is
 * looked up in the map, and a failed lookup is printed and treated as absent. A "{name}" reference
 * is resolved against the map's variables, the value is passed through withVariables, and a
 * default fills in anything missing or of the wrong type. The resulting strings are then matched
 * to Compose shapes, arrangements, alignments and theme-aware colors. A click sends the processed
 * onClick string to the handler from LocalClickHandler, and each child map is rendered with
 * DynamicComponent inside the button.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

// Resolves a "{name}" reference against the "variables" entry of the given map; other values pass through unchanged.
@Suppress("UNCHECKED_CAST")
private fun Any?.resolveTemplate(contextMap: Map<String, Any?>): Any? {
    // Only a string both starting with "{" and ending with "}" is a reference, so "{user}" yields
    // the name user, while "user" or "{user" fall through unchanged.
    if (this is String && startsWith("{") && endsWith("}")) {
        val variableName = substring(1, lastIndex)
        // Names containing "#" go to resolveNestedVariable instead of getVariable. A missing or
        // non-map "variables" entry is replaced by an empty map rather than failing.
        return if (variableName.contains("#")) {
            resolveNestedVariable(contextMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        } else {
            getVariable(contextMap["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
        }
    }
    // Non-strings such as 12 or true, and plain strings, are returned as they are.
    return this
}

/**
 * Every property below follows the same look-up, resolve, process and default sequence. The value
 * fed to withVariables is cast back to its expected type, so withVariables must return that type.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun Button(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // A failed lookup is printed with the key name, and getOrNull then treats the property as
    // absent.
    val onClickResult = runCatching { componentMap["onClick"] }
    onClickResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - onClick") }
    // onClick is kept only if it resolves to a String; anything else leaves it null, so pressing
    // the button does nothing.
    val onClickProcessed = (onClickResult.getOrNull().resolveTemplate(componentMap) as? String)?.let { onClick ->
        withVariables(
            input = onClick,
            contextMap = componentMap,
            shouldLogging = "onClick".startsWith("gradient")
        )
    } as String?
    
    val enabledResult = runCatching { componentMap["enabled"] }
    enabledResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - enabled") }
    // enabled defaults to true when absent or not a Boolean, so a button is clickable unless this
    // property turns it off.
    val enabledProcessed = withVariables(
        input = enabledResult.getOrNull().resolveTemplate(componentMap) as? Boolean ?: true,
        contextMap = componentMap,
        shouldLogging = "enabled".startsWith("gradient")
    ) as Boolean
    
    // The three color properties stay as strings here and are turned into colors later, once the
    // theme is known.
    val backgroundColorResult = runCatching { componentMap["backgroundColor"] }
    backgroundColorResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - backgroundColor") }
    val backgroundColorProcessed = (backgroundColorResult.getOrNull().resolveTemplate(componentMap) as? String)?.let { backgroundColor ->
        withVariables(
            input = backgroundColor,
            contextMap = componentMap,
            shouldLogging = "backgroundColor".startsWith("gradient")
        )
    } as String?
    
    val contentColorResult = runCatching { componentMap["contentColor"] }
    contentColorResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - contentColor") }
    val contentColorProcessed = (contentColorResult.getOrNull().resolveTemplate(componentMap) as? String)?.let { contentColor ->
        withVariables(
            input = contentColor,
            contextMap = componentMap,
            shouldLogging = "contentColor".startsWith("gradient")
        )
    } as String?
    
    val borderColorResult = runCatching { componentMap["borderColor"] }
    borderColorResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - borderColor") }
    val borderColorProcessed = (borderColorResult.getOrNull().resolveTemplate(componentMap) as? String)?.let { borderColor ->
        withVariables(
            input = borderColor,
            contextMap = componentMap,
            shouldLogging = "borderColor".startsWith("gradient")
        )
    } as String?
    
    val borderWidthResult = runCatching { componentMap["borderWidth"] }
    borderWidthResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - borderWidth") }
    // Any Number is accepted and converted, so an Int 2 becomes 2f. The default of 0 draws no
    // border width.
    val borderWidthProcessed = withVariables(
        input = (borderWidthResult.getOrNull().resolveTemplate(componentMap) as? Number)?.toFloat() ?: 0f,
        contextMap = componentMap,
        shouldLogging = "borderWidth".startsWith("gradient")
    ) as Float
    
    val shapeResult = runCatching { componentMap["shape"] }
    shapeResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - shape") }
    // An absent shape falls back to "Rectangle", which the shape mapping below turns into
    // RectangleShape.
    val shapeProcessed = withVariables(
        input = shapeResult.getOrNull().resolveTemplate(componentMap) as? String ?: "Rectangle",
        contextMap = componentMap,
        shouldLogging = "shape".startsWith("gradient")
    ) as String
    
    val cornerRadiusResult = runCatching { componentMap["cornerRadius"] }
    cornerRadiusResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - cornerRadius") }
    // The 8 default matters only when shape is "RoundedCorner"; the other shapes ignore this
    // radius.
    val cornerRadiusProcessed = withVariables(
        input = (cornerRadiusResult.getOrNull().resolveTemplate(componentMap) as? Number)?.toFloat() ?: 8.0f,
        contextMap = componentMap,
        shouldLogging = "cornerRadius".startsWith("gradient")
    ) as Float
    
    val horizontalArrangementResult = runCatching { componentMap["horizontalArrangement"] }
    horizontalArrangementResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - horizontalArrangement") }
    // Unrecognised values are not rejected here; they are caught by the else branch of the
    // arrangement mapping.
    val horizontalArrangementProcessed = withVariables(
        input = horizontalArrangementResult.getOrNull().resolveTemplate(componentMap) as? String ?: "Center",
        contextMap = componentMap,
        shouldLogging = "horizontalArrangement".startsWith("gradient")
    ) as String
    
    val verticalAlignmentResult = runCatching { componentMap["verticalAlignment"] }
    verticalAlignmentResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - verticalAlignment") }
    val verticalAlignmentProcessed = withVariables(
        input = verticalAlignmentResult.getOrNull().resolveTemplate(componentMap) as? String ?: "CenterVertically",
        contextMap = componentMap,
        shouldLogging = "verticalAlignment".startsWith("gradient")
    ) as String
    
    val childrenResultPost = runCatching { componentMap["children"] }
    childrenResultPost.exceptionOrNull()?.let { e -> println("Error: ${e.message} - children") }
    // The unchecked cast tests only that the value is a List, not the type of its elements, so
    // each child map is trusted as given.
    val childrenList = withVariables(
        input = childrenResultPost.getOrNull().resolveTemplate(componentMap) as? List<Map<String, Any>> ?: listOf(),
        contextMap = componentMap,
        shouldLogging = "children".startsWith("gradient")
    ) as List<Map<String, Any>>
    
    val contentPaddingResult = runCatching { componentMap["contentPadding"] }
    contentPaddingResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - contentPadding") }
    // Padding is kept as a nested map whose sides are read one by one below; without it the whole
    // padding defaults to 16 horizontal and 12 vertical.
    val contentPaddingProcessed =
        (contentPaddingResult.getOrNull().resolveTemplate(componentMap) as? Map<String, Any>)?.let { contentPadding ->
            withVariables(
                input = contentPadding,
                contextMap = componentMap,
                shouldLogging = "contentPadding".startsWith("gradient")
            )
        } as Map<String, Any>?

    val contentPadding = contentPaddingProcessed?.let { padding ->
        val startResult = runCatching { padding["start"] }
        startResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - start") }
        // Each missing side takes its own default. For example, a padding map holding only
        // "start": 4 produces start 4, top 12, end 16 and bottom 12.
        val start = withVariables(
            (startResult.getOrNull().resolveTemplate(padding) as? Number)?.toFloat() ?: 16f,
            padding,
            "start".startsWith("gradient")
        ) as Float
        
        val topResult = runCatching { padding["top"] }
        topResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - top") }
        val top = withVariables(
            (topResult.getOrNull().resolveTemplate(padding) as? Number)?.toFloat() ?: 12f,
            padding,
            "top".startsWith("gradient")
        ) as Float
        
        val endResult = runCatching { padding["end"] }
        endResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - end") }
        val end = withVariables(
            (endResult.getOrNull().resolveTemplate(padding) as? Number)?.toFloat() ?: 16f,
            padding,
            "end".startsWith("gradient")
        ) as Float
        
        val bottomResult = runCatching { padding["bottom"] }
        bottomResult.exceptionOrNull()?.let { e -> println("Error: ${e.message} - bottom") }
        val bottom = withVariables(
            (bottomResult.getOrNull().resolveTemplate(padding) as? Number)?.toFloat() ?: 12f,
            padding,
            "bottom".startsWith("gradient")
        ) as Float
        
        // The side values are plain numbers turned into dp here, so 4 means 4.dp.
        PaddingValues(start.dp, top.dp, end.dp, bottom.dp)
    } ?: PaddingValues(horizontal = 16.dp, vertical = 12.dp)

    // The theme is read once and shared by all three color resolutions.
    val isDarkTheme = isDarkTheme()
    // An absent background leaves Color.Unspecified for the button to handle.
    val resolvedBackgroundColor = backgroundColorProcessed?.let { resolved -> resolveColor(resolved, isDarkTheme) }
        ?: Color.Unspecified

    val resolvedContentColor = contentColorProcessed?.let { resolved -> resolveColor(resolved, isDarkTheme) }
        ?: Color.Unspecified

    val resolvedBorderColor = borderColorProcessed?.let { resolved -> resolveColor(resolved, isDarkTheme) }
        ?: Color.Unspecified

    // Matching is case-sensitive, so "circle" or "Rectangle" both end up as RectangleShape.
    val buttonShape = when (shapeProcessed) {
        "Circle" -> CircleShape
        "RoundedCorner" -> RoundedCornerShape(cornerRadiusProcessed.dp)
        else -> RectangleShape
    }

    // Unknown strings fall back to Center, the same as the default value.
    val buttonHorizontalArrangement = when(horizontalArrangementProcessed) {
        "Start" -> Arrangement.Start
        "Center" -> Arrangement.Center
        "End" -> Arrangement.End
        "SpaceAround" -> Arrangement.SpaceAround
        "SpaceBetween" -> Arrangement.SpaceBetween
        "SpaceEvenly" -> Arrangement.SpaceEvenly
        else -> Arrangement.Center
    }

    // Only the three vertical alignments are recognised; anything else becomes CenterVertically.
    val buttonVerticalAlignment = when(verticalAlignmentProcessed) {
        "Top" -> Alignment.Top
        "CenterVertically" -> Alignment.CenterVertically
        "Bottom" -> Alignment.Bottom
        else -> Alignment.CenterVertically
    }

    // remember keeps one interaction source across recompositions, so press state is not lost when
    // the button recomposes.
    val interactionSource = remember { MutableInteractionSource() }
    // The handler comes from the composition, so what a click does depends on the
    // LocalClickHandler provided above this button.
    val clickHandler = LocalClickHandler.current
    
    // The modifier passed in by the caller is extended by map using the same component map before
    // it reaches the button.
    com.melvaro.Button(
        onClick = {
            onClickProcessed?.let { clickHandler(it) }
        },
        enabled = enabledProcessed,
        shape = buttonShape,
        backgroundColor = resolvedBackgroundColor,
        contentColor = resolvedContentColor,
        contentPadding = contentPadding,
        borderColor = resolvedBorderColor,
        borderWidth = borderWidthProcessed.dp,
        modifier = modifier.map(componentMap),
        role = Role.Button,
        indication = LocalIndication.current,
        interactionSource = interactionSource,
        horizontalArrangement = buttonHorizontalArrangement,
        verticalAlignment = buttonVerticalAlignment
    ) {
        // Children are rendered in list order through DynamicComponent, so each child map may
        // itself describe any supported component.
        childrenList.forEach { childMap ->
            DynamicComponent(map = childMap)
        }
    }
}
