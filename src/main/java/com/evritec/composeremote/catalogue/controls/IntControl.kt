/*
 * Renders a labelled number field that reports what it parses to the caller and shows an inline
 * message while the typed text isn't a valid Int. The raw text and the error flag are local
 * remembered state, and the caller only receives parsed values, or null for an empty field.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melvaro.Text

@Composable
fun IntControl(
    label: String,
    value: Int?,
    onValueChange: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no key, so this takes its starting text from value on first composition only; a
    // later value from the caller doesn't replace what the user typed.
    var text by remember { mutableStateOf(value?.toString() ?: "") }
    var showError by remember { mutableStateOf(false) }
    
    Column(
        modifier = modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "$label:",
                modifier = Modifier.padding(end = 8.dp)
            )
            
            BasicTextField(
                value = text,
                onValueChange = { newValue ->
                    text = newValue
                    val intValue = newValue.toIntOrNull()
                    if (intValue != null) {
                        showError = false
                        onValueChange(intValue)
                    } else if (newValue.isNotEmpty()) {
                        // Text such as "-", "1a" or "3000000000" (beyond Int range) fails to
                        // parse, so the error shows and the callback isn't called, leaving the
                        // caller with its last reported value.
                        showError = true
                    } else {
                        // Clearing the field counts as valid and reports null.
                        showError = false
                        onValueChange(null)
                    }
                },
                modifier = Modifier.width(56.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                decorationBox = { innerTextField -> innerTextField() }
            )
        }
        
        if (showError) {
            Text(
                text = "Please enter a valid number",
                color = Color.Red,
            )
        }
    }
}
