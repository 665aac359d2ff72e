/*
 * Shows editing controls for a Column's modifier and two child texts, and under them a live
 * preview of the Column those values describe. Each edit writes a state variable. The
 * recomposition then rebuilds a map description, encodes it to JSON with the shared json instance
 * and hands the string to CataloguePreviewFromJson.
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
fun ColumnSample(
    modifier: Modifier = Modifier
) {
    var childContent1 by remember { mutableStateOf("Child Content 1") }
    var childContent2 by remember { mutableStateOf("Child Content 2") }
    // Stored as the inverse of the expanded flag, so the false default means the Modifier section
    // starts open.
    var isCollapsed by remember { mutableStateOf(false) }

    // Starts empty, so map() leaves out the modifier until ModifierControl first reports one.
    var modifierMap by remember { 
        mutableStateOf<Map<String, Any>>(emptyMap()) 
    }
    
    // JSON данные для RCompose
    val columnMap = map(modifierMap, childContent1, childContent2)
    // Keyed on columnMap, which is rebuilt on every recomposition. Maps compare by content, so an
    // equal rebuild reuses the cached string and encoding runs again only after a text or modifier
    // change.
    val jsonContent = remember(columnMap) {
        json.encodeToString(columnMap)
    }

    // Scrolls vertically because the controls plus the twelve-row preview can be taller than the
    // screen.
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
            expanded = !isCollapsed,
            onChange = { isCollapsed = !it },
            content = {
                ModifierControl(
                    onModifierUpdated = { modifierMap = it }
                )
            }
        )

        TextControl(
            label = "Child 1",
            text = childContent1,
            onValueChange = { childContent1 = it}
        )

        TextControl(
            label = "Child 2",
            text = childContent2,
            onValueChange = { childContent2 = it}
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )

        // RCompose for Code Preview
        CataloguePreviewFromJson(
            jsonString = jsonContent,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Builds the Column description; the modifier entry is left out while no modifier is set
private fun map(
    modifierMap: Map<String, Any>,
    childContent1: String,
    childContent2: String
): Map<String, Any> = buildMap<String, Any> {
    put("type", "Column")
    if (modifierMap.isNotEmpty()) {
        put("modifier", modifierMap)
    }
    // Twelve Text children alternate between the two edited strings, so each string appears six
    // times in the preview.
    put(
        "children",
        listOf(
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
            mapOf("type" to "Text", "content" to childContent1),
            mapOf("type" to "Text", "content" to childContent2),
        )
    )
}
