/*
 * Lets the user edit an Image component's properties and shows a live preview of the result. Each
 * edit writes to a remembered state, which triggers recomposition. The composable then rebuilds
 * the description with map, encodes it to JSON with the shared json instance, and hands the string
 * to CataloguePreviewFromJson for rendering.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.utils.json
import kotlinx.serialization.encodeToString

@Composable
fun ImageSample(
    modifier: Modifier = Modifier
) {
    // These are the starting values shown on first composition. remember keeps user edits across
    // recompositions, but not when the composable leaves the composition.
    val sourceUrl = remember { mutableStateOf("https://picsum.photos/300/200") }
    val contentDesc = remember { mutableStateOf("Sample image") }
    val contentScale = remember { mutableStateOf("Fit") }
    // This holds the inverse of the panel's expanded flag, so the initial false means the Modifier
    // panel starts expanded.
    val modifierPanelState = remember { mutableStateOf(false) }
    // Starts empty, so map leaves out the "modifier" key until ModifierControl reports values.
    val modifierState = remember { mutableStateOf<Map<String, Any>>(emptyMap()) }

    // A new map is built on every recomposition. It picks up whichever state value changed.
    val design = map(
        modifierMap = modifierState.value,
        src = sourceUrl.value,
        contentDescription = contentDesc.value,
        contentScale = contentScale.value
    )
    // Keyed on the map's content, since maps compare by equals. Encoding reruns only when a
    // property actually changes, not on every recomposition.
    val jsonDesign = remember(design) {
        json.encodeToString(design)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CollapsableControl(
            label = "Modifier",
            expanded = modifierPanelState.value.not(),
            onChange = { modifierPanelState.value = it.not() }
        ) {
            // Replaces the whole modifier map with each update rather than merging into the old
            // one.
            ModifierControl(onModifierUpdated = { updatedModifiers ->
                modifierState.value = updatedModifiers
            })
        }

        TextControl(
            label = "Source URL",
            text = sourceUrl.value,
            onValueChange = { sourceUrl.value = it }
        )

        TextControl(
            label = "Content Description",
            text = contentDesc.value,
            onValueChange = { contentDesc.value = it }
        )

        TextControl(
            label = "Content Scale",
            text = contentScale.value,
            onValueChange = { contentScale.value = it }
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )

        CataloguePreviewFromJson(
            jsonString = jsonDesign,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Builds the Image component description; empty values are left out.
private fun map(
    modifierMap: Map<String, Any>,
    src: String,
    contentDescription: String,
    contentScale: String
): Map<String, Any> {
    // "type" is written unconditionally, so even with every field empty the result is the
    // one-entry map of type Image.
    return buildMap {
        set("type", "Image")
        if (modifierMap.isNotEmpty()) set("modifier", modifierMap)
        if (src.isNotEmpty()) set("src", src)
        if (contentDescription.isNotEmpty()) set("contentDescription", contentDescription)
        if (contentScale.isNotEmpty()) set("contentScale", contentScale)
    }
}
