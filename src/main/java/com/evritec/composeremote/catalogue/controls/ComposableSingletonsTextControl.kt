/*
 * Supplies the decoration for a text control: a bordered, rounded box with 8dp padding around the
 * given field. Unlike the other control decorations, it omits `wrapContentSize`, so the box
 * follows the incoming constraints.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val textControlDecoration: @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = Color.Gray.copy(.1f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The field is called once, at top-start, inside the padding.
            innerTextField()
        }
    }
