package com.evritec.composeremote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

val LocalContainerScope = compositionLocalOf { Any() }
val LocalDarkTheme = compositionLocalOf<Boolean?> { null }

// Reads a property (falling back to the default when it is absent), resolves "{variable}"
// references against the map's "variables", converts numbers to the requested type and
// applies the map's variables to the result.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Map<String, Any?>.resolveProperty(key: String, default: T?): T? {
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        .let { if (it == null && !containsKey(key)) default else it }

    val value = if (raw is String &&
        raw.startsWith("{") &&
        raw.endsWith("}")
    ) {
        // Strips the braces, so "{primary}" looks up "primary"; a name containing "#" is resolved
        // as a nested variable instead.
        val fieldName = raw.substring(1, raw.lastIndex)
        if (fieldName.contains("#")) {
            resolveNestedVariable(
                this["variables"] as Map<String, Any?>,
                fieldName
            )
        } else {
            ((this["variables"] as? Map<String, Any?>) ?: emptyMap()).getVariable(fieldName)
        }
    } else {
        raw
    }

    // Numbers are coerced to the requested type, so 12.5 read as Int becomes 12; a non-number of
    // the wrong type becomes null and then falls back to the default.
    val converted: T? = when (T::class) {
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    } ?: default

    // Keys starting with "gradient" are passed to withVariables with the flag set.
    return converted?.let { withVariables(it, this, key.startsWith("gradient")) } as T?
}

@Composable
fun Modifier.backgroundMap(
    map: Map<String, Any?>,
    darkTheme: Boolean
): Modifier {
    val modelRaw = map.resolveProperty<Map<String, Any?>>("modifier", null)

    // Without a "modifier" entry, the map itself is read as the modifier.
    val merged = modelRaw ?: map

    // background
    val backgroundMap = merged.resolveProperty<Map<String, Any?>>("background", null)
        ?: return this

    val color = backgroundMap.resolveProperty<String>("color", null)

    val linearGradient = backgroundMap.resolveProperty<Map<String, Any?>>("linearGradient", null)

    val cornerRadiusValue = backgroundMap.resolveProperty("cornerRadius", 0) as Int

    // A color takes precedence over a linear gradient; if the gradient brush cannot be built, the
    // modifier is returned unchanged.
    return when {
        color != null -> background(
            color = resolveColor(color, darkTheme),
            shape = RoundedCornerShape(cornerRadiusValue.dp)
        )

        linearGradient != null -> {
            val brush = createLinearGradientBrush(linearGradient, darkTheme)
            brush?.let { background(it, RoundedCornerShape(cornerRadiusValue.dp)) } ?: this
        }

        else -> this
    }
}
