/*
 * Shows an interactive Row preview driven by remembered state: two child texts, an arrangement
 * string, an alignment string, a modifier map and a flag for the modifier section. On every
 * recomposition, map turns that state into a nested map describing a Row with six Text children.
 * json then encodes that map, and CataloguePreviewFromJson renders the resulting string. Edits in
 * any TextControl or in ModifierControl write straight into the state, which triggers
 * recomposition and so produces a new map and a new preview.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evritec.composeremote.utils.json

import kotlinx.serialization.encodeToString

@Composable
fun RowSample(modifier: Modifier = Modifier) {
    // State for the controls that drive the preview
    var child1 by remember { mutableStateOf("Child Content 1") }
    var child2 by remember { mutableStateOf("Child Content 2") }
    var horizontalArrangement by remember { mutableStateOf("Start") }
    var verticalAlignment by remember { mutableStateOf("Top") }
    var areControlsExpanded by remember { mutableStateOf(false) }
    // ModifierControl's callback replaces this map as a whole, and while it is empty, map leaves
    // the modifier key out of the Row.
    var modifierMap by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    
    // Generate JSON string to pass to CataloguePreviewFromJson
    val rowMap = map(modifierMap, child1, child2, horizontalArrangement, verticalAlignment)
    // Keyed on rowMap, so encoding reruns only when the rebuilt map differs from the last one.
    // Maps compare by contents, so a recomposition with unchanged inputs reuses the cached string.
    val jsonOutput = remember(rowMap) {
        json.encodeToString(rowMap)
    }
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Section: Modifier (collapsable)
        CollapsableControl(
            label = "Modifier",
            expanded = !areControlsExpanded, // Controls visibility of the content
            onChange = { areControlsExpanded = !it } // Toggles expansion
        ) {
            ModifierControl(
                onModifierUpdated = { map ->
                    modifierMap = map
                }
            )
        }
        
        // Section: Child Content
        TextControl(
            label = "Child 1",
            text = child1,
            onValueChange = { child1 = it }
        )
        
        TextControl(
            label = "Child 2",
            text = child2,
            onValueChange = { child2 = it }
        )
        
        // Section: Arrangement and Alignment
        TextControl(
            label = "Horizontal Arrangement",
            text = horizontalArrangement,
            onValueChange = { horizontalArrangement = it }
        )
        
        TextControl(
            label = "Vertical Alignment",
            text = verticalAlignment,
            onValueChange = { verticalAlignment = it }
        )
        
        // Divider between controls and preview
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )
        
        // Preview using CataloguePreviewFromJson
        CataloguePreviewFromJson(
            jsonString = jsonOutput,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Builds the Row description from plain values. Type and children are always set, and the optional
 * keys are added only when their inputs are non-empty.
 */
private fun map(
    modifierMap: Map<String, Any>,
    childContent1: String,
    childContent2: String,
    horizontalArrangement: String,
    verticalAlignment: String
): Map<String, Any> = buildMap {
    put("type", "Row")
    if (modifierMap.isNotEmpty()) {
        put("modifier", modifierMap)
    }
    // Only the empty string is skipped: clearing the field drops the key, while a string of spaces
    // is still added.
    if (horizontalArrangement.isNotEmpty()) {
        put("horizontalArrangement", horizontalArrangement)
    }
    if (verticalAlignment.isNotEmpty()) {
        put("verticalAlignment", verticalAlignment)
    }
    
    // Six children alternating between the two child inputs
    val children = listOf(
        buildMap {
            put("type", "Text")
            put("content", childContent1)
        },
        buildMap {
            put("type", "Text")
            put("content", childContent2)
        },
        buildMap {
            put("type", "Text")
            put("content", childContent1)
        },
        buildMap {
            put("type", "Text")
            put("content", childContent2)
        },
        buildMap {
            put("type", "Text")
            put("content", childContent1)
        },
        buildMap {
            put("type", "Text")
            put("content", childContent2)
        }
    )
    // The list holds six Text maps in the order child 1, 2, 1, 2, 1, 2. With inputs A and B the
    // contents read A, B, A, B, A, B, and the count stays six whatever the inputs are, even when
    // both are empty.
    put("children", children)
}
