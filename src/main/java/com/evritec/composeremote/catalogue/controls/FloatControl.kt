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

// Like IntControl, for decimals: text that is no number shows an error and is not reported; an empty field reports null.
@Composable
fun FloatControl(
    label: String,
    value: Float,
    onValueChange: (Float?) -> Unit,
    modifier: Modifier = Modifier
) {
    var text by remember { mutableStateOf(value.toString()) }
    var showError by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "$label:", modifier = Modifier.padding(end = 8.dp))
            BasicTextField(
                value = text,
                onValueChange = { newValue ->
                    text = newValue
                    val floatValue = newValue.toFloatOrNull()
                    showError = floatValue == null && newValue.isNotEmpty()
                    if (floatValue != null || newValue.isEmpty()) onValueChange(floatValue)
                },
                modifier = Modifier.width(56.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                decorationBox = { innerTextField -> innerTextField() }
            )
        }
        if (showError) {
            Text(text = "Please enter a valid number", color = Color.Red)
        }
    }
}
