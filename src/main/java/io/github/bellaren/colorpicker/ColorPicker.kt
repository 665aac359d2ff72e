/*
 * Maps a picker type to the composable that draws it and forwards the picked colour unchanged.
 */
package io.github.bellaren.colorpicker

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.bellaren.colorpicker.pickers.SimpleRingColorPicker

sealed class ColorPickerType {
    // A ring of hue steps; trackOuter keeps only its outer track of full colours, else inner rings darken them.
    data class Ring(val trackOuter: Boolean = false) : ColorPickerType()
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ColorPicker(type: ColorPickerType, modifier: Modifier = Modifier, onPickedColor: (Color) -> Unit) {
    // Each ColorPickerType subtype needs its own branch here. For Ring, 36 hue steps make segments
    // 360 / 36 = 10° wide, and trackOuter picks 1 or 5 brightness steps.
    when (type) {
        is ColorPickerType.Ring -> SimpleRingColorPicker(
            modifier = modifier,
            strokeWidth = 24.dp,
            brightnessSteps = if (type.trackOuter) 1 else 5,
            hueSteps = 36,
            onPickedColor = onPickedColor
        )
    }
}
