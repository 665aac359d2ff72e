package com.evritec.composeremote.component

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import com.evritec.composeremote.utils.getVariable

val LocalContainerScope: ProvidableCompositionLocal<Any> = compositionLocalOf<Any> { "" }

val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> { false }

fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier {
    return if (value != null) {
        // block receives a fresh Modifier, and its result is chained after this one.
        then(block(Modifier, value))
    } else this
}

// Reads [key] from the map, resolving "{name}" references against the map's "variables"
// entry, converting numbers to the requested numeric type and applying the map's variables.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Map<String, Any?>.readValue(key: String): T? {
    val raw = try {
        this[key]
    } catch (t: Throwable) {
        println("Error: ${t.message} - $key")
        null
    }
    val value = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" require a "variables" map entry. Plain names fall back to an empty
        // map.
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as Map<String, Any?>, name)
        } else {
            getVariable((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name)
        }
    } else raw
    // Numbers convert to the requested type, so a decoded 12.7 read as Int becomes 12. A
    // non-number of the wrong type yields null.
    val typed: T? = when (T::class) {
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    }
    return typed?.let { withVariables(it, this, key.startsWith("gradient")) }
}

@Composable
fun Modifier.insetsMap(map: Map<String, Any?>): Modifier {
    var kmap = map
    // A nested "modifier" map takes precedence. Without it, "insets" is read from the top level.
    val modifier = map.readValue<Map<String, Any?>>("modifier")

    if (modifier != null) {
        kmap = modifier
    }

    val insetsKv = kmap.readValue<Map<String, Any?>>("insets")

    return insetsKv?.let { insets ->
        val typesInsets = insets.readValue<List<String>>("types")?.takeIf { it.isNotEmpty() }

        // Each listed type adds its own padding in list order, so overlapping types stack:
        // "systemBars" plus "statusBars" pads the top twice.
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
                // asPaddingValues reads current insets during composition, which is why this
                // function is @Composable.
                val padding = it.asPaddingValues()
                acc then Modifier.padding(padding)
            } ?: acc
        }
    } ?: this
}
