/*
 * Draws a rounded gradient bar with a white marker, and turns taps and drags into a 0..1 position.
 * Both gestures go through one local move function. It stores the progress, which redraws the
 * marker, and reports it to the caller.
 */
package io.github.bellaren.colorpicker.pickers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.bellaren.colorpicker.ext.colorToHSV
import io.github.bellaren.colorpicker.ext.drawColorSelector

// A bar over a gradient of colors; dragging or tapping reports the position as progress 0..1.
// It starts at initialColor's hue.
@Composable
fun ColorSlideBar(colors: List<Color>, initialColor: Color, onProgress: (Float) -> Unit) {
    // A hue runs 0..360, so dividing by 360 gives the bar's progress. remember has no key, so a
    // later initialColor does not move the marker.
    var progress by remember { mutableFloatStateOf(colorToHSV(initialColor)[0] / 360f) }
    fun move(x: Float, width: Int) {
        // Positions outside the bar clamp to its ends; x = 150 on a 300px bar gives 0.5.
        progress = (x / width).coerceIn(0f, 1f)
        onProgress(progress)
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .pointerInput(Unit) { detectTapGestures { move(it.x, size.width) } }
            .pointerInput(Unit) { detectDragGestures { change, _ -> move(change.position.x, size.width) } }
    ) {
        // A corner radius of half the height rounds both ends into semicircles.
        drawRoundRect(Brush.horizontalGradient(colors), cornerRadius = CornerRadius(size.height / 2))
        drawColorSelector(Color.White, Offset(progress * size.width, size.height / 2))
    }
}
