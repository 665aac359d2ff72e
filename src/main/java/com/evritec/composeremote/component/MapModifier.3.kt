package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

// Builds a linear gradient brush from a map of gradient settings: it resolves colour stops,
// start and end points and their variables, and returns the brush, or null when there are
// no usable colour stops or building fails.
@Composable
fun createLinearGradientBrush(
    gradientMap: Map<String, Any?>,
    dark: Boolean
): Brush? = runCatching {
    val colorStops: List<Pair<Float, Color>>? = try {
        Result.success(gradientMap["colorStops"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - colorStops") }
        .getOrNull()
        ?.resolveAny<List<Map<String, Any?>>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "colorStops".startsWith("gradient")) as List<Map<String, Any?>>? }
        ?.map { stop ->
            val position: Float? = try {
                // Each position is passed to Compose as the stop's fraction along the gradient,
                // from 0 to 1.
                Result.success(stop["position"])
            } catch (t: Throwable) {
                Result.failure(t)
            }
                .onFailure { println("Error: ${it.message} - position") }
                .getOrNull()
                ?.resolveAny<Number>(stop)
                ?.let { withVariables(it, stop, "position".startsWith("gradient")) as Number? }
                ?.toFloat()

            val color: String? = try {
                Result.success(stop["color"])
            } catch (t: Throwable) {
                Result.failure(t)
            }
                .onFailure { println("Error: ${it.message} - color") }
                .getOrNull()
                ?.resolveAny<String>(stop)
                ?.let { withVariables(it, stop, "color".startsWith("gradient")) as String? }

            // A stop lacking either a position or a colour is dropped, and if every stop is
            // dropped the brush is null.
            if (position != null && color != null) {
                position to resolveColor(color, dark)
            } else null
        }
        ?.filterNotNull()

    val start: Map<String, Any?>? = try {
        Result.success(gradientMap["start"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - start") }
        .getOrNull()
        ?.resolveAny<Map<String, Any?>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "start".startsWith("gradient")) as Map<String, Any?>? }

    val end: Map<String, Any?>? = try {
        Result.success(gradientMap["end"])
    } catch (t: Throwable) {
        Result.failure(t)
    }
        .onFailure { println("Error: ${it.message} - end") }
        .getOrNull()
        ?.resolveAny<Map<String, Any?>>(gradientMap)
        ?.let { withVariables(it, gradientMap, "end".startsWith("gradient")) as Map<String, Any?>? }

    // An absent or empty stop list yields null instead of a brush.
    if (!colorStops.isNullOrEmpty()) {
        // A missing start falls back to (0,0) and a missing end to infinity, which Compose reads
        // as the far corner of the drawn area, so the default gradient runs from top-left to
        // bottom-right.
        Brush.linearGradient(
            *colorStops.toTypedArray(),
            start = Offset(
                x = (start?.get("x") as? Number)?.toFloat() ?: 0f,
                y = (start?.get("y") as? Number)?.toFloat() ?: 0f
            ),
            end = Offset(
                x = (end?.get("x") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY,
                y = (end?.get("y") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
            )
        )
    } else null
}.getOrNull()


// Resolves a "{name}" reference against the "variables" entry of [source], then converts
// the result to T, turning numbers into the requested numeric type.
private inline fun <reified T> Any?.resolveAny(source: Map<String, Any?>): T? {
    val value = if (this is String && this.startsWith("{") && this.endsWith("}")) {
        // This strips the braces, so "{primary}" looks up "primary".
        val targetNextLoadVariable = this.substring(1, this.lastIndex)
        if (targetNextLoadVariable.contains("#")) {
            // A "#" marks a nested path, and here the variables entry must be a map or the cast
            // throws.
            resolveNestedVariable(source["variables"] as Map<String, Any?>, targetNextLoadVariable)
        } else {
            getVariable(source["variables"] as? Map<String, Any?> ?: emptyMap(), targetNextLoadVariable)
        }
    } else {
        this
    }
    return when (T::class) {
        // Numbers are converted rather than cast because a boxed Int cast to Float gives null; a
        // position of 1 becomes 1.0f.
        Float::class -> if (value is Number) value.toFloat() as T else value as? T
        Double::class -> if (value is Number) value.toDouble() as T else value as? T
        Int::class -> if (value is Number) value.toInt() as T else value as? T
        Long::class -> if (value is Number) value.toLong() as T else value as? T
        else -> value as? T
    }
}
