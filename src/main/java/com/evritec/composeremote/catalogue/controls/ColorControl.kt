/*
 * A labelled colour input that pairs an editable hex string with a swatch drawn from that string,
 * and opens a ring colour picker in a dialog when the swatch is tapped. Typed text and picked
 * colours both write the same local state and are passed on through onValueChange. The swatch
 * colour is parsed again from that state on every recomposition.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvaro.Text
import io.github.bellaren.colorpicker.ColorPicker
import io.github.bellaren.colorpicker.ColorPickerType

@Composable
fun ColorControl(
    label: String,
    value: String = "#FFFFFF",
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded from value on first composition only; after that the field shows its own state, which
    // typing and the picker update.
    var colorValue by remember { mutableStateOf(value) }
    var showPickerDialog by remember { mutableStateOf(false) }

    // Partial input while typing, such as "#FF" (two digits), has no matching length and shows a
    // white swatch until a full form is entered.
    val backgroundColor = colorValue.parseHexColor()

    Row(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "$label:", modifier = Modifier.padding(end = 8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = colorValue,
                onValueChange = {
                    colorValue = it
                    onValueChange(it)
                },
                modifier = Modifier.padding(4.dp),
                decorationBox = { innerTextField -> innerTextField() },
            )
            // Padding comes after clickable and before background, so the whole 32dp box takes
            // taps while the fill and border are inset 8dp from the start edge.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable { showPickerDialog = true }
                    .padding(start = 8.dp)
                    .background(backgroundColor, RoundedCornerShape(4.dp))
                    .border(1.dp, Color.Gray.copy(alpha = 0.3f), RoundedCornerShape(4.dp)),
            )
        }
    }

    if (showPickerDialog) {
        AlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = { Button(onClick = { showPickerDialog = false }) {} },
            title = { Text(text = "Pick a color") },
            text = {
                ColorPicker(
                    type = ColorPickerType.Ring(
                        trackOuter = true
                    )
                ) {
                    // Alpha is dropped and each channel from 0..1 is scaled to 0..255 and
                    // truncated, so red 0.5 gives 127, which is "7F". Padding keeps each channel
                    // at two digits, giving #RRGGBB.
                    val hex = "#" +
                            (it.red * 255).toInt().toString(16).padStart(2, '0').uppercase() +
                            (it.green * 255).toInt().toString(16).padStart(2, '0').uppercase() +
                            (it.blue * 255).toInt().toString(16).padStart(2, '0').uppercase()
                    colorValue = hex
                    onValueChange(hex)
                }
            }
        )
    }
}

// Accepts #RGB, #RRGGBB and #AARRGGBB; anything else falls back to white.
private fun String.parseHexColor(): Color {
    return try {
        val hexString = this.removePrefix("#")
        // The length after removing "#" picks the layout. For example, "#F0A" has three digits,
        // and each is doubled to FF, 00 and AA.
        when (hexString.length) {
            6 -> Color(
                red = hexString.substring(0, 2).toInt(16) / 255f,
                green = hexString.substring(2, 4).toInt(16) / 255f,
                blue = hexString.substring(4, 6).toInt(16) / 255f,
            )

            // Alpha comes first here, so "80FF0000" is red at about half opacity.
            8 -> Color(
                alpha = hexString.substring(0, 2).toInt(16) / 255f,
                red = hexString.substring(2, 4).toInt(16) / 255f,
                green = hexString.substring(4, 6).toInt(16) / 255f,
                blue = hexString.substring(6, 8).toInt(16) / 255f,
            )

            3 -> Color(
                red = hexString[0].toString().repeat(2).toInt(16) / 255f,
                green = hexString[1].toString().repeat(2).toInt(16) / 255f,
                blue = hexString[2].toString().repeat(2).toInt(16) / 255f,
            )

            else -> Color.White
        }
    } catch (e: Exception) {
        // toInt(16) throws on non-hex digits, so "#GGGGGG" ends here and shows white.
        Color.White
    }
}
