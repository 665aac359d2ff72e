/*
 * Works out a picker position from a colour, and splits hue progress into its ColorRange sixth.
 */
package io.github.bellaren.colorpicker.helper

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import io.github.bellaren.colorpicker.data.ColorRange
import io.github.bellaren.colorpicker.ext.colorToHSV

object ColorPickerHelper {
    // Where the classic picker's square shows the colour: x grows with saturation, y as the value falls.
    fun calculateInitialPickerLocation(initialColor: Color, size: IntSize, baseColor: Color): Offset {
        val hsv = colorToHSV(initialColor)
        // Example: a colour with saturation 0.5 and value 0.25 in a 200×100 square lands at (100,
        // 75).
        return Offset(hsv[1] * size.width, (1 - hsv[2]) * size.height)
    }

    // Splits a hue progress 0..1 into its sixth of the circle and the progress within it.
    fun calculateRangeProgress(progress: Float): Pair<Float, ColorRange> {
        val scaled = progress.coerceIn(0f, 1f) * ColorRange.entries.size
        // Example: 0.5 gives scaled 3.0, which is CyanToBlue at 0.0. 1.0 gives 6.0, and the cap
        // turns it into PurpleToRed at 1.0 instead of an index past the end.
        val index = scaled.toInt().coerceAtMost(ColorRange.entries.lastIndex)
        return (scaled - index) to ColorRange.entries[index]
    }
}
