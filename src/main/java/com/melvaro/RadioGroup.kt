package com.melvaro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

private class RadioGroupState(val value: String?, val onValueChange: (String) -> Unit)

private val LocalRadioGroup = compositionLocalOf<RadioGroupState?> { null }

// The RadioButtons inside share one selected value; choosing one reports its value.
@Composable
fun RadioGroup(
    value: String?,
    onValueChange: (String) -> Unit,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier.selectableGroup().semantics { contentDescription?.let { this.contentDescription = it } }) {
        CompositionLocalProvider(LocalRadioGroup provides RadioGroupState(value, onValueChange), content = content)
    }
}

@Composable
fun RadioButton(
    value: String,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    contentPadding: PaddingValues = PaddingValues(),
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) {
    val group = LocalRadioGroup.current
    Row(
        modifier = modifier
            .clip(shape)
            .selectable(selected = group?.value == value, role = Role.RadioButton) { group?.onValueChange?.invoke(value) }
            .padding(contentPadding),
        verticalAlignment = verticalAlignment,
        content = content,
    )
}
