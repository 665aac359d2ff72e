/*
 * Builds an interactive editor for a Text element, holding each property as string state that the
 * user edits through text fields. On each change the values are assembled into an
 * insertion-ordered map, encoded with the shared json instance and passed to
 * CataloguePreviewFromJson, so the preview follows the edits. Modifier settings arrive as a whole
 * map from ModifierControl and are nested under "modifier".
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.utils.json
import kotlinx.serialization.encodeToString

@Composable
fun TextSample(modifier: Modifier = Modifier) {
    // All properties stay raw strings so any typed text is kept; numeric ones are parsed only when
    // the JSON is built.
    var content by remember { mutableStateOf("Sample Text") }
    var color by remember { mutableStateOf("#000000") }
    var fontSize by remember { mutableStateOf("16") }
    var fontWeight by remember { mutableStateOf("normal") }
    var fontStyle by remember { mutableStateOf("normal") }
    var textAlign by remember { mutableStateOf("left") }
    var textDecoration by remember { mutableStateOf("none") }
    // Starts empty, so no "maxLines" key is emitted until the user enters a number.
    var maxLines by remember { mutableStateOf("") }
    
    // CollapsableControl receives the inverse of these flags, and the callback result is negated
    // back before it is stored.
    var modifierExpanded by remember { mutableStateOf(true) }
    var textPropsExpanded by remember { mutableStateOf(true) }
    
    // Replaced wholesale by each ModifierControl update; an empty map leaves out the "modifier"
    // key.
    var modifierMap by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }

    // The key list must name every state read below, or the JSON would stay stale after that field
    // changes.
    val jsonCode = remember(modifierMap, content, color, fontSize, fontWeight, fontStyle, textAlign, textDecoration, maxLines) {
        buildMap<String, Any> {
            put("type", "Text")
            if (modifierMap.isNotEmpty()) put("modifier", modifierMap)
            if (content.isNotEmpty()) put("content", content)
            if (color.isNotEmpty()) put("color", color)
            // A value that does not parse drops the key rather than failing, e.g. "16px" gives
            // null and no fontSize, while "16" becomes the integer 16.
            if (fontSize.isNotEmpty()) fontSize.toIntOrNull()?.let { put("fontSize", it) }
            if (fontWeight.isNotEmpty()) put("fontWeight", fontWeight)
            if (fontStyle.isNotEmpty()) put("fontStyle", fontStyle)
            if (textAlign.isNotEmpty()) put("textAlign", textAlign)
            if (textDecoration.isNotEmpty()) put("textDecoration", textDecoration)
            if (maxLines.isNotEmpty()) maxLines.toIntOrNull()?.let { put("maxLines", it) }
        }.let { json.encodeToString(it) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        CollapsableControl("Modifier", !modifierExpanded, { modifierExpanded = !it }) {
            ModifierControl(onModifierUpdated = { modifierMap = it })
        }
        CollapsableControl("Text Properties", !textPropsExpanded, { textPropsExpanded = !it }) {
            TextControl("Color", color, { color = it })
            TextControl("Font Size", fontSize, { fontSize = it })
            TextControl("Font Weight", fontWeight, { fontWeight = it })
            TextControl("Font Style", fontStyle, { fontStyle = it })
            TextControl("Text Align", textAlign, { textAlign = it })
            TextControl("Text Decoration", textDecoration, { textDecoration = it })
            TextControl("Max Lines", maxLines, { maxLines = it })
        }
        // Content sits outside both collapsible groups, so it stays visible when they are folded.
        TextControl("Content", content, { content = it })

        Divider(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))

        CataloguePreviewFromJson(
            jsonString = jsonCode,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
