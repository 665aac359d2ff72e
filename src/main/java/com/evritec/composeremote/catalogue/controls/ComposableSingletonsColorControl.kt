/*
 * Defines shared composable lambdas for a color control: a bordered decoration around an input
 * field, a "Select Color" title and a "Done" label for a RowScope slot. Each is a top-level val,
 * so each lambda is created once and reused by every caller.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvaro.Text

/**
 * The modifier order matters: the border is drawn at the outer edge and the later 8dp padding
 * insets the content inside it, while wrapContentSize lets the content take its preferred size.
 */
internal val colorControlDecoration: @Composable (@Composable () -> Unit) -> Unit =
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
            // The passed-in field is called once, at the box's top-start.
            innerTextField()
        }
    }

internal val selectColorTitle: @Composable () -> Unit = {
    Text("Select Color")
}

internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
}
