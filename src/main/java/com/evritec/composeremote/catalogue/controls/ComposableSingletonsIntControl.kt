/*
 * Supplies the decoration for an int control, wrapping the given field content in a lightly
 * bordered, rounded, padded box. It is built once as a top-level val and reused by every caller.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * `wrapContentSize` comes before `padding`, so the box can size to the padded content instead of
 * stretching to a parent's minimum size.
 */
internal val intControlDecoration: @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = Color.Gray.copy(.1f),
                    shape = RoundedCornerShape(8.dp)
                )
                .wrapContentSize()
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            innerTextField()
        }
    }
