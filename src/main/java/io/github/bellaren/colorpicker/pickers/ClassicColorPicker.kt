/*
 * Builds a Compose color picker made of a 200dp square, a hue slider and an optional alpha slider.
 * Dragging in the square sets pickerLocation, the hue slider sets baseColor, and the alpha slider
 * sets alpha. A LaunchedEffect turns those three values and the measured size into pickedColor. A
 * second effect passes each new pickedColor to onPickedColor. Once the square has been measured,
 * the starting drag point is worked out from initialColor.
 */
package io.github.bellaren.colorpicker.pickers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.bellaren.colorpicker.data.ColorRange
import io.github.bellaren.colorpicker.data.Colors
import io.github.bellaren.colorpicker.ext.darken
import io.github.bellaren.colorpicker.ext.blue
import io.github.bellaren.colorpicker.ext.green
import io.github.bellaren.colorpicker.ext.lighten
import io.github.bellaren.colorpicker.ext.red
import io.github.bellaren.colorpicker.ext.drawColorSelector
import io.github.bellaren.colorpicker.helper.ColorPickerHelper
import kotlin.math.roundToInt

@ExperimentalComposeUiApi
@Composable
fun ClassicColorPicker(
    modifier: Modifier = Modifier,
    showAlphaSlider: Boolean,
    initialColor: Color = Color.Red,
    onPickedColor: (color: Color) -> Unit
) {
    var pickerLocation by remember { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize(1, 1)) }
    var alpha by remember { mutableStateOf(initialColor.alpha) }
    var baseColor by remember { mutableStateOf(initialColor) }
    var pickedColor by remember { mutableStateOf(initialColor) }

    // Keyed on size and initialColor, so it runs again after the first real measurement and
    // whenever the caller passes a new color. The size guard skips the placeholder.
    LaunchedEffect(key1 = size, key2 = initialColor) {
        if (size.width > 1 && size.height > 1) {
            pickerLocation = ColorPickerHelper.calculateInitialPickerLocation(
                initialColor,
                size,
                baseColor
            )
        }
    }

    LaunchedEffect(baseColor, pickerLocation, size, alpha) {
        // The horizontal position is inverted into the factor passed to lighten. With width 200,
        // x=50 gives 0.75 and the left edge gives 1, matching the white side of the gradient. The
        // vertical factor grows downward, so y=200 gives 1 at the black bottom.
        val saturation = (1 - (pickerLocation.x / size.width)).coerceIn(0f, 1f)
        val value = (pickerLocation.y / size.height).coerceIn(0f, 1f)
        // coerceIn passes NaN through unchanged, so a 0/0 from a zero size would reach here as
        // NaN. This guard keeps the previous color in that case. Alpha becomes an integer from 0
        // to 255, for example 0.5 becomes 128.
        if (!saturation.isNaN() && !value.isNaN()) pickedColor = Color(
            red = baseColor.red().lighten(saturation).darken(value),
            green = baseColor.green().lighten(saturation).darken(value),
            blue = baseColor.blue().lighten(saturation).darken(value),
            alpha = (alpha * 255).roundToInt()
        )
    }

    // The callback runs only when pickedColor changes to an unequal value, so dragging over the
    // same point does not notify again.
    LaunchedEffect(key1 = pickedColor) {
        onPickedColor(pickedColor)
    }

    Column(
        modifier = Modifier.width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier =
            modifier
                .onSizeChanged { size = it }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        pickerLocation = Offset(
                            change.position.x
                                .coerceIn(
                                    0f,
                                    size.width.toFloat()
                                ),
                            change.position.y
                                .coerceIn(
                                    0f,
                                    size.height.toFloat()
                                )
                        )
                    }
                }
                .size(200.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                onDraw = {
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(
                                Color.White,
                                baseColor
                            )
                        )
                    )

                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black
                            )
                        )
                    )
                }
            )

            // The marker is drawn fully opaque so it stays visible even when a low alpha is
            // picked.
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
                drawColorSelector(
                    pickedColor.copy(alpha = 1f),
                    pickerLocation
                )
            })
        }

        Spacer(modifier = Modifier.height(16.dp))
        ColorSlideBar(
            colors = Colors.gradientColors,
            initialColor = initialColor
        ) { progress ->
            // Map the hue slider position onto its segment of the RGB hue cycle
            val (relativeProgress, range) = ColorPickerHelper.calculateRangeProgress(progress)
            // Each branch holds one channel at 255 and another at 0, then ramps the third. For
            // example, RedToYellow with relativeProgress 0.5 gives (255, 128, 0).
            baseColor = when (range) {
                ColorRange.RedToYellow -> Color(
                    red = 255,
                    green = (255 * relativeProgress).roundToInt(),
                    blue = 0
                )

                ColorRange.YellowToGreen -> Color(
                    red = (255 * (1 - relativeProgress)).roundToInt(),
                    green = 255,
                    blue = 0
                )

                ColorRange.GreenToCyan -> Color(
                    red = 0,
                    green = 255,
                    blue = (255 * relativeProgress).roundToInt()
                )

                ColorRange.CyanToBlue -> Color(
                    red = 0,
                    green = (255 * (1 - relativeProgress)).roundToInt(),
                    blue = 255
                )

                ColorRange.BlueToPurple -> Color(
                    red = (255 * relativeProgress).roundToInt(),
                    green = 0,
                    blue = 255
                )

                ColorRange.PurpleToRed -> Color(
                    red = 255,
                    green = 0,
                    blue = (255 * (1 - relativeProgress)).roundToInt()
                )
            }
        }

        if (showAlphaSlider) {
            Spacer(modifier = Modifier.height(16.dp))
            ColorSlideBar(
                colors = listOf(
                    Color.Transparent,
                    baseColor
                ),
                initialColor = initialColor
            ) { progress ->
                alpha = progress
            }
        }
    }
}
