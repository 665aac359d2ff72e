/*
 * Renders one labelled single-line text input: a fixed-width label followed by a bare
 * BasicTextField. It keeps its own copy of the text and passes every edit on to the caller.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvaro.Text

@Composable
fun TextControl(
    label: String,
    text: String = "",
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded from text only on first composition, because remember has no key, so later changes to
    // the text argument do not reset the field.
    var destinationMap by remember { mutableStateOf(text) }
    Column(
        modifier = modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 150 dp width lines up the input fields when several controls are stacked.
            Text(
                text = "$label:",
                modifier = Modifier.width(150.dp).padding(end = 8.dp)
            )
            // The decorationBox only draws the inner field, so there is no border, placeholder or
            // background.
            BasicTextField(
                value = destinationMap,
                onValueChange = remember(onValueChange) { { valuePair ->
                    destinationMap = valuePair
                    // Local state is set first, so the field shows the typed text even if the
                    // caller does nothing with the value.
                    onValueChange(valuePair)
                } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                decorationBox = { innerTextField ->
                    innerTextField()
                }
            )
        }
    }
}
