/*
 * Draws a ring colour picker as concentric bands of hue arcs and reports the colour of the chosen
 * cell. The chosen cell is kept as an IntOffset whose x is the hue step and whose y is the ring
 * index, counted inward from the outer edge. An effect seeds it from initialColor, drags overwrite
 * it, and a second effect keyed on it sends the colour to onPickedColor. The same getColorAt call
 * colours each drawn arc, the highlight and the reported value, so all three agree for a given
 * cell.
 */
package io.github.bellaren.colorpicker.pickers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import io.github.bellaren.colorpicker.data.ColorRange
import io.github.bellaren.colorpicker.ext.colorToHSV
import io.github.bellaren.colorpicker.ext.darken
import io.github.bellaren.colorpicker.helper.ColorPickerHelper
import io.github.bellaren.colorpicker.helper.MathHelper
import kotlin.math.atan2
import kotlin.math.roundToInt

@Composable
@ExperimentalComposeUiApi
fun SimpleRingColorPicker(
    modifier: Modifier = Modifier,
    strokeWidth: Dp,
    brightnessSteps: Int,
    hueSteps: Int,
    initialColor: Color = Color.Red,
    onPickedColor: (Color) -> Unit,
) {
    val density = LocalDensity.current
    // Holds half the measured width in pixels, which serves as both the radius and the centre
    // coordinate; it stays 0 until the first onSizeChanged.
    val size = remember {
        mutableStateOf(0f)
    }
    // remember without keys converts strokeWidth only on first composition, so a later strokeWidth
    // or density change keeps the first pixel value.
    val stroke = remember {
        with(density) { strokeWidth.toPx() }
    }
    // Five dp wider than a ring, so the highlight arc drawn over the picked cell overhangs that
    // ring's band on both edges.
    val outerStrokeWidth = remember {
        stroke + with(density) { 5.dp.toPx() }
    }
    val pickedStep = remember {
        mutableStateOf(IntOffset.Zero)
    }

    // Hue index 0 is divided by 360 to get a fraction of the circle, and value index 2 is inverted
    // so full value lands on the outer ring; hue 90 with 12 hue steps gives step 3, and value 0.6
    // with 5 brightness steps gives ring 2.
    LaunchedEffect(key1 = initialColor) {
        val hsv = colorToHSV(initialColor)
        val hue = hsv[0] / 360
        val brightness = 1 - hsv[2]

        pickedStep.value = IntOffset((hue * hueSteps).roundToInt(), (brightness * brightnessSteps).roundToInt())
    }

    // Restarts only when the step becomes a different IntOffset, so dragging within one cell does
    // not call onPickedColor again.
    LaunchedEffect(key1 = pickedStep.value) {
        onPickedColor(
            getColorAt(
                progress = pickedStep.value.x.toFloat() / hueSteps,
                deepProgress = (pickedStep.value.y
                    .toFloat() / brightnessSteps)
                    .coerceIn(0f, 1f)
            )
        )
    }

    Canvas(
        modifier = modifier
            .size(280.dp)
            .aspectRatio(1f)
            .onSizeChanged {
                size.value = (it.width / 2f)
            }
            .pointerInput(Unit) {
                // The angle around the centre selects the hue step, the distance from the centre the brightness ring.
                detectDragGestures { pointerInputChange: PointerInputChange, dragAmount: Offset ->
                    val x = pointerInputChange.position.x
                    val y = pointerInputChange.position.y
                    val length = MathHelper.getLength(x, y, size.value)
                    // Rings are stroke-wide bands stacked inward from the edge, so this is the
                    // radius of the innermost ring's inner edge. With a 140 px radius, a 20 px
                    // stroke and 5 steps it is 40; a touch 100 px from the centre gives deep 0.6
                    // and ring floor(5 × 0.4) = 2.
                    val minimumLength = size.value - (stroke * brightnessSteps)
                    val deep =
                        ((length - (minimumLength)) / (size.value - minimumLength))
                            .coerceIn(0f, 1f)

                    // Shifts to centre-based coordinates while y still grows downward, so atan2
                    // yields a clockwise angle from the 3 o'clock direction, the same convention
                    // drawArc uses for startAngle.
                    val xFactor = x - size.value
                    val yFactor = y - size.value

                    val angle = atan2(yFactor, xFactor) * 180.0 / Math.PI
                    // Maps the -180..180 result of atan2 onto 0..360; a touch straight above the
                    // centre gives -90, which becomes 270.
                    val normalizedAngle = (angle + 360) % 360

                    // The normalized angle stays below 360, so the floored hue step stays below
                    // hueSteps. The ring index stops at brightnessSteps - 1 so that it
                    // always names a drawn ring.
                    pickedStep.value = IntOffset(
                        x = (hueSteps * (normalizedAngle / 360))
                            .toInt()
                            .coerceIn(0, hueSteps),
                        y = (brightnessSteps * (1 - deep))
                            .toInt()
                            .coerceIn(0, brightnessSteps - 1)
                    )
                }
            }
    ) {
        // Ring i = 0 is the outermost and is not darkened; each inner ring is inset by one more
        // stroke on every side and drawn darker.
        for (i in 0 until brightnessSteps) {
            for (j in 0 until hueSteps) {
                val step = (360f) / hueSteps
                val progress = j.toFloat() / hueSteps
                val deepProgress = (i.toFloat() / brightnessSteps).coerceIn(0f, 1f)
                // With a 280 px canvas, a 20 px stroke and a 30 px outer stroke, ring 0 gets
                // topLeft 25 and size 230, a path radius of 115 and a band of 105 to 125. Ring 1
                // gets topLeft 45 and size 190, a band of 85 to 105, so neighbouring bands meet
                // without a gap.
                val offset = i * stroke

                drawArc(
                    color = getColorAt(progress, deepProgress),
                    startAngle = step * j,
                    sweepAngle = step,
                    useCenter = false,
                    topLeft = Offset(
                        (offset + (stroke / 2f)) + (outerStrokeWidth / 2f),
                        (offset + (stroke / 2f)) + (outerStrokeWidth / 2f)
                    ),
                    size = Size(
                        this@Canvas.size.width - (2 * offset) - stroke - outerStrokeWidth,
                        this@Canvas.size.height - (2 * offset) - stroke - outerStrokeWidth
                    ),
                    style = Stroke(
                        width = stroke,
                    )
                )
            }
        }
        // Redraws the picked cell on the rectangle of its own ring, but with the wider
        // outerStrokeWidth, so the cell's colour frames it.
        drawIntoCanvas { canvas ->
            canvas.drawArc(
                left = (pickedStep.value.y * stroke) + (stroke / 2f) + (outerStrokeWidth / 2f),
                top = (pickedStep.value.y * stroke) + (stroke / 2f) + (outerStrokeWidth / 2f),
                right = (pickedStep.value.y * stroke) + (stroke / 2f) + (outerStrokeWidth / 2f) +
                    (this@Canvas.size.width) - (2 * (pickedStep.value.y * stroke)) - stroke - outerStrokeWidth,
                bottom = (pickedStep.value.y * stroke) + (stroke / 2f) + (outerStrokeWidth / 2f) +
                    (this@Canvas.size.height) - (2 * (pickedStep.value.y * stroke)) - stroke - outerStrokeWidth,
                startAngle = (360 / hueSteps.toFloat()) * pickedStep.value.x,
                sweepAngle = (360) / hueSteps.toFloat(),
                useCenter = false,
                paint = Paint().also {
                    // Square caps extend both arc ends by half the stroke width past the cell's
                    // angular edges.
                    it.strokeCap = StrokeCap.Square
                    it.style = PaintingStyle.Stroke
                    it.strokeWidth = outerStrokeWidth
                    it.color = getColorAt(
                        progress = pickedStep.value.x.toFloat() / hueSteps,
                        deepProgress = (pickedStep.value.y
                            .toFloat() / brightnessSteps)
                            .coerceIn(0f, 1f)
                    )
                }
            )
        }
    }
}

/**
 * Builds a fully saturated hue from progress around the circle, then darkens it by the ring depth.
 * The helper splits progress into one of six hue ranges plus a fraction within that range. In each
 * range one channel ramps up or down linearly while the other two are held at 255 or 0.
 */
private fun getColorAt(progress: Float, deepProgress: Float): Color {
    val (subFraction, range) = ColorPickerHelper.calculateRangeProgress(progress)

    // Darkening is halved, so even a deepProgress of 1 darkens by only 0.5; with 5 rings the
    // innermost ring has deepProgress 0.8 and fraction 0.4.
    val deepFraction = (deepProgress * 0.5F)

    val r: Int
    val g: Int
    val b: Int

    when (range) {
        ColorRange.RedToYellow -> { // Red to Yellow
            r = 255
            // subFraction 0.5 gives 127.5, which roundToInt rounds to 128, the midpoint between
            // red and yellow.
            g = (255f * subFraction).roundToInt()
            b = 0.0.roundToInt()
        }

        ColorRange.YellowToGreen -> { // Yellow to Green
            r = (255 * (1 - subFraction)).roundToInt()
            g = 255
            b = 0.0.roundToInt()
        }

        ColorRange.GreenToCyan -> { // Green to Cyan
            r = (255 * 0.0).roundToInt()
            g = 255
            b = (255 * subFraction).roundToInt()
        }

        ColorRange.CyanToBlue -> { // Cyan to Blue
            r = (255 * 0.0).roundToInt()
            g = (255 * (1 - subFraction)).roundToInt()
            b = 255
        }

        ColorRange.BlueToPurple -> { // Blue to Purple
            r = (255 * subFraction).roundToInt()
            g = (255 * 0.0).roundToInt()
            b = 255
        }

        ColorRange.PurpleToRed -> { // Purple to Red
            r = 255
            g = (255 * 0.0).roundToInt()
            b = (255 * (1 - subFraction)).roundToInt()
        }
    }


    // All three channels get the same fraction, which darkens the colour while keeping the ratio
    // between its channels.
    val newR = r.darken(deepFraction)
    val newG = g.darken(deepFraction)
    val newB = b.darken(deepFraction)

    return Color(newR, newG, newB)
}
