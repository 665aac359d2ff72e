/*
 * Small colour helpers shared by the pickers: channel conversion, lightening and darkening a
 * channel, HSV conversion through the platform, and the selection marker.
 */
package io.github.bellaren.colorpicker.ext

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Channels as 0..255.
fun Color.red(): Int = (red * 255).roundToInt()
fun Color.green(): Int = (green * 255).roundToInt()
fun Color.blue(): Int = (blue * 255).roundToInt()

// Moves a 0..255 channel towards white (lighten) or black (darken) by fraction 0..1.
fun Int.lighten(fraction: Float): Int = (this + (255 - this) * fraction).roundToInt().coerceIn(0, 255)
/**
 * Examples: 200.lighten(0.5f) = 227.5, rounded to 228, and 200.darken(0.25f) = 150. A fraction
 * above 1 or below 0 overshoots and is clamped back into 0..255.
 */
fun Int.darken(fraction: Float): Int = (this * (1 - fraction)).roundToInt().coerceIn(0, 255)

// Hue 0..360, saturation and value 0..1.
fun colorToHSV(color: Color): FloatArray = FloatArray(3).also { android.graphics.Color.colorToHSV(color.toArgb(), it) }

// The picker's marker: a disc of the picked colour in a white ring.
fun DrawScope.drawColorSelector(color: Color, location: Offset) {
    // The white ring is drawn second, so it sits on top of the disc's edge.
    drawCircle(color, radius = 8.dp.toPx(), center = location)
    drawCircle(Color.White, radius = 8.dp.toPx(), center = location, style = Stroke(2.dp.toPx()))
}
