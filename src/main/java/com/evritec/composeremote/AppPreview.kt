/*
 * Shows a preview screen where a radio group switches between rendering a JSON layout string and
 * showing the component catalogue. AppPreview keeps the selected ViewMode in remembered state. The
 * radio group works on strings, so toStringValue turns a mode into its string and
 * ViewMode.fromString turns the chosen string back into a mode. JsonPreview decodes the string
 * into a LayoutWithVariables and passes it to DynamicLayoutWithVariables. The private RadioButton
 * draws a circular indicator and a label inside the library radio button.
 */
package com.evritec.composeremote

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvaro.RadioGroup
import com.melvaro.Text
import com.evritec.composeremote.catalogue.ComponentCatalogueScreen
import com.evritec.composeremote.component.DynamicLayoutWithVariables
import com.evritec.composeremote.component.LayoutWithVariables
import com.evritec.composeremote.utils.json

@Composable
fun AppPreview(
    jsonString: String
) {
    // Starts in JSON mode, and remember keeps the choice across recompositions of AppPreview.
    var state by remember {
        mutableStateOf<ViewMode>(
            ViewMode.JsonPreview
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The group compares and reports string values, so fromString has to map each string from
        // toStringValue back to its mode. For example, choosing "catalogue" should yield
        // CataloguePreview.
        RadioGroup(
            value = state.toStringValue(),
            onValueChange = { state = ViewMode.fromString(it) },
            contentDescription = "Select preview mode"
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Select preview mode:")

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        value = ViewMode.JsonPreview.toStringValue(),
                        selected = state == ViewMode.JsonPreview,
                        label = "Json preview"
                    )

                    RadioButton(
                        value = ViewMode.CataloguePreview.toStringValue(),
                        selected = state == ViewMode.CataloguePreview,
                        label = "Catalogue preview"
                    )
                }
            }
        }

        // The lambda switches on its own argument rather than on state, so during a transition the
        // outgoing content keeps drawing the mode it was created for.
        AnimatedContent(targetState = state) {
            when (it) {
                ViewMode.CataloguePreview -> {
                    ComponentCatalogueScreen()
                }

                ViewMode.JsonPreview -> {
                    // Only the JSON string is passed here, so the variables parameter stays at its
                    // empty default.
                    JsonPreview(jsonString = jsonString)
                }
            }
        }
    }
}

@Composable
fun JsonPreview(
    jsonString: String,
    variables: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier
) {
    // Keyed on jsonString, so decoding runs again only when the string changes, not on every
    // recomposition.
    val layout = remember(jsonString) {
        // If decoding throws, the message is printed and an empty LayoutWithVariables is used
        // instead, so malformed JSON renders that empty layout rather than crashing the
        // composition.
        runCatching {
            json.decodeFromString(LayoutWithVariables.serializer(), jsonString)
        }.onFailure {
            println("error: ${it.message}")
        }.getOrNull() ?: LayoutWithVariables(variables = emptyMap())
    }

    // The decoded layout and the caller's variables map are passed separately to the renderer.
    DynamicLayoutWithVariables(
        layoutWithVariables = layout,
        map = variables,
        modifier = modifier
    )
}

/**
 * The caller decides whether the button is selected; the button does not read it from the group.
 */
@Composable
private fun RadioButton(
    value: String,
    selected: Boolean,
    label: String = "Json preview",
) {
    com.melvaro.RadioButton(
        value = value,
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer 20dp circle is the accent colour when selected and white otherwise. The inner
        // 8dp white dot is hidden with alpha rather than removed, so the indicator keeps the same
        // size in both states.
        Box(
            modifier = Modifier
                .size(20.dp)
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(if (selected) Color(0xFFB23A48) else Color.White),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .alpha(if (selected) 1f else 0f)
                    .background(Color.White)
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Text(label, maxLines = 1)
    }
}

/**
 * Because this when is an expression, every ViewMode case needs a branch. These strings are the
 * values the radio group stores and compares.
 */
fun ViewMode.toStringValue(): String {
    return when (this) {
        ViewMode.JsonPreview -> "json"
        ViewMode.CataloguePreview -> "catalogue"
    }
}
