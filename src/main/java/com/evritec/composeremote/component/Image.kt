/*
 * Renders a remotely described image from a string-keyed map. Image reads src, contentDescription,
 * contentScale and an optional tint through readValue, then passes them to Coil's AsyncImage along
 * with the modifier built from the same map. readValue handles lookup, "{name}" variable
 * substitution, numeric coercion and the default fallback for each property. The tint path turns a
 * nested "tint" map, or the ambient content color, into a ColorFilter whose blend mode comes from
 * parseBlendMode.
 */
package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.melvaro.LocalContentColor
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

@Composable
fun Image(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val src = componentMap.readValue<String>("src") as String?

    val contentDescription = componentMap.readValue<String>("contentDescription") as String?

    val contentScale = (componentMap.readValue("contentScale", "Fit") as String)
        .let { scale ->
            when (scale) {
                "Fit" -> ContentScale.Fit
                "Crop" -> ContentScale.Crop
                "Inside" -> ContentScale.Inside
                "None" -> ContentScale.None
                "FillWidth" -> ContentScale.FillWidth
                "FillBounds" -> ContentScale.FillBounds
                "FillHeight" -> ContentScale.FillHeight
                else -> ContentScale.Fit
            }
        }

    val colorFilter = componentMap.createTintFromMap(isDarkTheme())

    AsyncImage(
        model = src,
        contentDescription = contentDescription,
        modifier = modifier.map(componentMap),
        contentScale = contentScale,
        colorFilter = colorFilter,
    )
}

@Composable
private fun Map<String, Any?>.createTintFromMap(isSystemInDarkTheme: Boolean): ColorFilter? {
    // With no "tint" map, the function returns null before it reads LocalContentColor, so the
    // image is drawn untinted.
    @Suppress("UNCHECKED_CAST")
    val tintMap = this.readValue<Map<String, Any?>>("tint") as Map<String, Any?>?
        ?: return null

    // Ambil color dan blendMode (string) dari map
    val colorStr = tintMap.readValue<String>("color") as String?

    val blendModeStr = tintMap.readValue("blendMode", "SrcIn") as String
    val fallbackContentColor = LocalContentColor.current

    // An explicit color always wins over the ambient LocalContentColor. Without either, no filter
    // is applied. Both tint branches use the same blend mode, which defaults to "SrcIn".
    return when {
        colorStr != null -> {
            val color = colorStr.resolveColor(isDarkTheme = isSystemInDarkTheme)
            ColorFilter.tint(color, parseBlendMode(blendModeStr))
        }

        fallbackContentColor != Color.Unspecified -> {
            ColorFilter.tint(fallbackContentColor, parseBlendMode(blendModeStr))
        }

        else -> null
    }
}

/**
 * Matching is case-sensitive, so "multiply" falls through to SrcIn. The key "HardLight" maps to
 * BlendMode.Hardlight despite the different casing.
 */
fun parseBlendMode(blendModeString: String): BlendMode {
    return when (blendModeString) {
        "Hue" -> BlendMode.Hue
        "Xor" -> BlendMode.Xor
        "Dst" -> BlendMode.Dst
        "Src" -> BlendMode.Src
        "Clear" -> BlendMode.Clear
        "Color" -> BlendMode.Color
        "Plus" -> BlendMode.Plus
        "SrcIn" -> BlendMode.SrcIn
        "DstIn" -> BlendMode.DstIn
        "Screen" -> BlendMode.Screen
        "SrcOut" -> BlendMode.SrcOut
        "DstOut" -> BlendMode.DstOut
        "DstOver" -> BlendMode.DstOver
        "Overlay" -> BlendMode.Overlay
        "SrcOver" -> BlendMode.SrcOver
        "DstAtop" -> BlendMode.DstAtop
        "SrcAtop" -> BlendMode.SrcAtop
        "Softlight" -> BlendMode.Softlight
        "Darken" -> BlendMode.Darken
        "Lighten" -> BlendMode.Lighten
        "Modulate" -> BlendMode.Modulate
        "Multiply" -> BlendMode.Multiply
        "Luminosity" -> BlendMode.Luminosity
        "HardLight" -> BlendMode.Hardlight
        "ColorDodge" -> BlendMode.ColorDodge
        "Saturation" -> BlendMode.Saturation
        "Difference" -> BlendMode.Difference
        "Exclusion" -> BlendMode.Exclusion
        "ColorBurn" -> BlendMode.ColorBurn
        else -> BlendMode.SrcIn
    }
}

/**
 * Reads [key] from the map, resolves "{name}" references against the "variables" map,
 * converts the value to [T] (falling back to [default]) and applies [withVariables].
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.readValue(key: String, default: T? = null): Any? {
    // A key that is present with a null value yields null here, not the default. The final
    // fallback on the return line still substitutes the default in that case.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        ?: if (!containsKey(key)) default else null

    // Only whole-string references are resolved. For example, "{primary}" becomes the name
    // "primary". A value like "x{primary}" is passed through as is.
    val source = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        } else {
            getVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        }
    } else {
        raw
    }

    // Numbers are widened or narrowed to the requested type. For example, a JSON 3.0 read as Int
    // becomes 3. A non-number that is not already T becomes null.
    val converted: T? = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    }

    // A value that fails conversion, such as the number 5 read as a String, is replaced by the
    // default. The third argument is true only for keys starting with "gradient".
    return (converted ?: default)?.let { withVariables(it, this, key.startsWith("gradient")) }
}
