package com.evritec.composeremote.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.evritec.composeremote.utils.getVariable

// Percentage-based padding helpers and the scrollMap modifier, which reads the
// scroll settings from a map and applies vertical and horizontal scrolling.
//
// Members used here, declared with the other MapModifier helpers:
//   fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier
//   private fun scrollMapLambda1(...): Modifier

private fun percentPaddingMapW(it: Int, value: Float): Float {
    // Percentage of the given size, used directly as a dp value: width 360 and value 10 give 360 *
    // 0.1 = 36f.
    return (it * (value / 100))
}

private fun percentPaddingMapH(it: Int, value: Float): Float {
    return (it * (value / 100))
}

// Applies the same percentage to all four sides, relative to the given width and height.
private fun percentPaddingMapLambda0(width: Int, height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(
        start = Dp(percentPaddingMapW(width, percent)),
        top = Dp(percentPaddingMapH(height, percent)),
        end = Dp(percentPaddingMapW(width, percent)),
        bottom = Dp(percentPaddingMapH(height, percent))
    )
}

private fun percentPaddingMapLambda1(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(horizontal = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda2(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(vertical = Dp(percentPaddingMapH(height, percent)))
}

private fun percentPaddingMapLambda3(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(start = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda4(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(top = Dp(percentPaddingMapH(height, percent)))
}

private fun percentPaddingMapLambda5(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(end = Dp(percentPaddingMapW(width, percent)))
}

private fun percentPaddingMapLambda6(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(bottom = Dp(percentPaddingMapH(height, percent)))
}

fun Modifier.scrollMap(
    map: Map<String, Any?>,
    horizontalScrollState: () -> ScrollState,
    verticalScrollState: () -> ScrollState,
): Modifier {
    // A nested "modifier" map, when present, replaces the given map for the scroll keys.
    val modifierUnsafe = runCatching { map["modifier"] }.onFailure {
        println("Error: ${it.message} - modifier")
    }.getOrNull()

    val modifierValue =
        if (modifierUnsafe is String && modifierUnsafe.startsWith("{") && modifierUnsafe.endsWith("}")) {
            // Strips the surrounding braces, so "{scroll}" becomes the variable name "scroll" and
            // "{}" becomes an empty name.
            val cleanString = modifierUnsafe.substring(1, modifierUnsafe.lastIndex)
            // A name containing "#" is resolved as a nested variable path; any other name is a
            // plain variable lookup.
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(map["variables"] as Map<String, Any?>, cleanString)
            } else {
                getVariable(
                    map["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            // A reference that resolves to anything other than a map leaves modifierValue null, so
            // the outer map is used.
            resVariable as? Map<String, Any?>
        } else {
            modifierUnsafe as? Map<String, Any?>
        }

    val modifierMap = modifierValue?.let {
        // The third argument is always false, since "modifier" does not start with "gradient".
        withVariables(it, map, "modifier".startsWith("gradient"))
    } ?: map

    val verticalUnsafe = runCatching { modifierMap["verticalScroll"] }.onFailure {
        println("Error: ${it.message} - verticalScroll")
    }.getOrNull()

    val verticalValue =
        if (verticalUnsafe is String && verticalUnsafe.startsWith("{") && verticalUnsafe.endsWith("}")) {
            val cleanString = verticalUnsafe.substring(1, verticalUnsafe.lastIndex)
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(modifierMap["variables"] as Map<String, Any?>, cleanString)
            } else {
                getVariable(
                    modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            // Only a real Boolean counts, so the string "true" yields null and vertical scrolling
            // is left unapplied.
            resVariable as? Boolean
        } else {
            verticalUnsafe as? Boolean
        }

    val vertical = verticalValue?.let {
        withVariables(it, modifierMap, "verticalScroll".startsWith("gradient"))
    }

    val horizontalUnsafe = runCatching { modifierMap["horizontalScroll"] }.onFailure {
        println("Error: ${it.message} - horizontalScroll")
    }.getOrNull()

    val horizontalValue =
        if (horizontalUnsafe is String && horizontalUnsafe.startsWith("{") && horizontalUnsafe.endsWith("}")) {
            val cleanString = horizontalUnsafe.substring(1, horizontalUnsafe.lastIndex)
            val resVariable = if (cleanString.contains("#")) {
                resolveNestedVariable(modifierMap["variables"] as Map<String, Any?>, cleanString)
            } else {
                getVariable(
                    modifierMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                    cleanString
                )
            }
            resVariable as? Boolean
        } else {
            // Like the vertical value, anything other than a Boolean yields null and skips
            // horizontal scrolling.
            horizontalUnsafe as? Boolean
        }

    val horizontal = horizontalValue?.let {
        withVariables(it, modifierMap, "horizontalScroll".startsWith("gradient"))
    }

    // Vertical scrolling is applied before horizontal, and a null flag leaves the chain unchanged.
    return this.ifNotNull(vertical) {
        scrollMapLambda0(verticalScrollState, this, it)
    }.ifNotNull(horizontal) {
        scrollMapLambda1(horizontalScrollState, this, it)
    }
}

private fun scrollMapLambda0(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    if (enabled) {
        return Modifier.verticalScroll(scrollState())
    }
    // A false flag passes the incoming modifier through untouched.
    return modifier
}
