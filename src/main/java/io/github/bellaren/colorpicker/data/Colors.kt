/*
 * Supplies the hue gradient stops: six equal spans that line up with the six ColorRange sixths.
 */
package io.github.bellaren.colorpicker.data

import androidx.compose.ui.graphics.Color

object Colors {
    // The hue circle as gradient stops, red back to red.
    val gradientColors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)
}
