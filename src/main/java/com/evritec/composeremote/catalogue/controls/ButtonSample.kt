/*
 * Builds a live editor for a button layout description. Each property is kept as remembered string
 * state and edited through labelled controls. On every recomposition, `map` turns that state into
 * a nested map, which is encoded with the imported `json` instance and passed to
 * `CataloguePreviewFromJson`. Data moves one way: control callbacks write state, state feeds
 * `map`, and the map feeds the JSON and the preview. Empty or unparsable values are left out of
 * the map rather than sent.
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
import com.evritec.composeremote.utils.json as layoutJson
import kotlinx.serialization.encodeToString

@Composable
fun ButtonSample(modifier: Modifier = Modifier) {
    // Even numeric and boolean properties are held as strings, so a field can be empty; `map`
    // parses them and drops any that are empty or fail to parse.
    var onClick by remember { mutableStateOf("button_click") }
    var enabled by remember { mutableStateOf("true") }
    var backgroundColor by remember { mutableStateOf("#3B82F6") }
    var contentColor by remember { mutableStateOf("#FFFFFF") }
    // An empty border colour means no `borderColor` key is emitted until the user enters one.
    var borderColor by remember { mutableStateOf("") }
    var borderWidth by remember { mutableStateOf("0") }
    var shape by remember { mutableStateOf("RoundedCorner") }
    var cornerRadius by remember { mutableStateOf("8") }
    var horizontalArrangement by remember { mutableStateOf("Center") }
    var verticalAlignment by remember { mutableStateOf("CenterVertically") }
    var buttonText by remember { mutableStateOf("Button") }
    var modifierExpanded by remember { mutableStateOf(true) }
    var buttonPropertiesExpanded by remember { mutableStateOf(true) }
    var contentPaddingStart by remember { mutableStateOf("16") }
    var contentPaddingTop by remember { mutableStateOf("12") }
    var contentPaddingEnd by remember { mutableStateOf("16") }
    var contentPaddingBottom by remember { mutableStateOf("12") }
    // Starts empty, so the layout has no `modifier` key until `ModifierControl` reports a map,
    // which replaces this one whole.
    var modifierMap by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }

    // Rebuilt on every recomposition, but Kotlin maps compare by content, so `remember(map)` below
    // re-encodes only when some entry actually changes.
    val map: Map<String, Any> = map(
        modifierMap,
        onClick,
        enabled,
        backgroundColor,
        contentColor,
        borderColor,
        borderWidth,
        shape,
        cornerRadius,
        horizontalArrangement,
        verticalAlignment,
        buttonText,
        contentPaddingStart,
        contentPaddingTop,
        contentPaddingEnd,
        contentPaddingBottom
    )

    val json = remember(map) {
        layoutJson.encodeToString(map)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both expanded flags are stored negated: the control gets the inverse and writes back the
        // inverse, so a starting value of true passes expanded = false.
        CollapsableControl(
            label = "Modifier",
            expanded = !modifierExpanded,
            onChange = {
                modifierExpanded = !it
            }
        ) {
            ModifierControl { map ->
                modifierMap = map
            }
        }

        CollapsableControl(
            label = "Button Properties",
            expanded = !buttonPropertiesExpanded,
            onChange = {
                buttonPropertiesExpanded = !it
            }
        ) {
            TextControl(
                text = onClick,
                onValueChange = { onClick = it },
                label = "onClick"
            )

            // An unparsable `enabled` string shows as checked here, but `map` then omits the key
            // entirely. For example, "yes" displays true yet sends no `enabled`.
            BooleanControl(
                value = enabled.toBooleanStrictOrNull() ?: true,
                onValueChange = { enabled = it.toString() },
                label = "Enabled"
            )

            ColorControl(
                value = backgroundColor,
                onValueChange = { backgroundColor = it },
                label = "Background Color"
            )

            ColorControl(
                value = contentColor,
                onValueChange = { contentColor = it },
                label = "Content Color"
            )

            ColorControl(
                value = borderColor,
                onValueChange = { borderColor = it },
                label = "Border Color"
            )

            // A Float written back through `toString` becomes text such as "2.0", which
            // `toFloatOrNull` parses again, so the round trip is stable. A failed parse shows 0
            // here while `map` drops `borderWidth`.
            FloatControl(
                value = borderWidth.toFloatOrNull() ?: 0f,
                onValueChange = { borderWidth = it.toString() },
                label = "Border Width"
            )

            TextControl(
                text = shape,
                onValueChange = { shape = it },
                label = "Shape"
            )

            // The fallback of 8 matches the initial "8", so an unparsable radius displays the
            // default, but no `cornerRadius` key is sent.
            FloatControl(
                value = cornerRadius.toFloatOrNull() ?: 8f,
                onValueChange = { cornerRadius = it.toString() },
                label = "Corner Radius"
            )

            TextControl(
                text = horizontalArrangement,
                onValueChange = { horizontalArrangement = it },
                label = "Horizontal Arrangement"
            )

            TextControl(
                text = verticalAlignment,
                onValueChange = { verticalAlignment = it },
                label = "Vertical Alignment"
            )

            // Each padding fallback mirrors its side's initial value: 16 for start and end, 12 for
            // top and bottom.
            FloatControl(
                value = contentPaddingStart.toFloatOrNull() ?: 16f,
                onValueChange = { contentPaddingStart = it.toString() },
                label = "Content Padding Start"
            )

            FloatControl(
                value = contentPaddingTop.toFloatOrNull() ?: 12f,
                onValueChange = { contentPaddingTop = it.toString() },
                label = "Content Padding Top"
            )

            FloatControl(
                value = contentPaddingEnd.toFloatOrNull() ?: 16f,
                onValueChange = { contentPaddingEnd = it.toString() },
                label = "Content Padding End"
            )

            FloatControl(
                value = contentPaddingBottom.toFloatOrNull() ?: 12f,
                onValueChange = { contentPaddingBottom = it.toString() },
                label = "Content Padding Bottom"
            )
        }

        // Placed outside both collapsible sections, so the button text stays editable when they
        // are collapsed.
        TextControl(
            text = buttonText,
            onValueChange = { buttonText = it },
            label = "Button Text"
        )

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )

        // Receives the remembered JSON string, so the preview only sees a new string when the
        // map's contents change.
        CataloguePreviewFromJson(
            jsonString = json,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Converts the editor's strings into the layout map, with keys in a fixed order. Numeric fields
 * become Float, `enabled` becomes Boolean, and everything else stays a String. Every value that is
 * empty, or that fails to parse, is omitted, so callers never see blank or invalid entries.
 */
private fun map(
    modifierMap: Map<String, Any>,
    onClick: String,
    enabled: String,
    backgroundColor: String,
    contentColor: String,
    borderColor: String,
    borderWidth: String,
    shape: String,
    cornerRadius: String,
    horizontalArrangement: String,
    verticalAlignment: String,
    buttonText: String,
    contentPaddingStart: String,
    contentPaddingTop: String,
    contentPaddingEnd: String,
    contentPaddingBottom: String,
): Map<String, Any> {
    return buildMap {
        // Always present, even when every other field is empty, so the smallest result is
        // {type=Button}.
        put("type", "Button")

        if (modifierMap.isNotEmpty()) {
            put("modifier", modifierMap)
        }

        if (onClick.isNotEmpty()) {
            put("onClick", onClick)
        }
        if (enabled.isNotEmpty()) {
            // The parse is strict and case-sensitive: only "true" or "false" produce a key, so
            // "True" or "1" emits nothing.
            enabled.toBooleanStrictOrNull()?.let { put("enabled", it) }
        }
        if (backgroundColor.isNotEmpty()) {
            put("backgroundColor", backgroundColor)
        }
        if (contentColor.isNotEmpty()) {
            put("contentColor", contentColor)
        }
        if (borderColor.isNotEmpty()) {
            put("borderColor", borderColor)
        }
        if (borderWidth.isNotEmpty()) {
            // "2" becomes 2.0f and "abc" emits no key. The empty check above skips the parse for
            // blank input.
            borderWidth.toFloatOrNull()?.let { put("borderWidth", it) }
        }
        if (shape.isNotEmpty()) {
            put("shape", shape)
        }
        if (cornerRadius.isNotEmpty()) {
            cornerRadius.toFloatOrNull()?.let { put("cornerRadius", it) }
        }
        if (horizontalArrangement.isNotEmpty()) {
            put("horizontalArrangement", horizontalArrangement)
        }
        if (verticalAlignment.isNotEmpty()) {
            put("verticalAlignment", verticalAlignment)
        }

        // Only the sides that parse as numbers go into the content padding
        val start = contentPaddingStart.toFloatOrNull()
        val top = contentPaddingTop.toFloatOrNull()
        val end = contentPaddingEnd.toFloatOrNull()
        val bottom = contentPaddingBottom.toFloatOrNull()
        // If all four sides fail to parse, no `contentPadding` key is written at all.
        if (start != null || top != null || end != null || bottom != null) {
            // For example, start "16", top "", end "x" and bottom "12" yield {start=16.0,
            // bottom=12.0}. Sides that are missing are simply absent from the nested map.
            val contentPadding = buildMap<String, Float> {
                start?.let { put("start", it) }
                top?.let { put("top", it) }
                end?.let { put("end", it) }
                bottom?.let { put("bottom", it) }
            }
            if (contentPadding.isNotEmpty()) {
                put("contentPadding", contentPadding)
            }
        }

        if (buttonText.isNotEmpty()) {
            // The label is sent as a single `Text` child node, not as a button property; an empty
            // label leaves out `children` entirely.
            put(
                "children", listOf(
                    mapOf(
                        "type" to "Text",
                        "content" to buttonText
                    )
                )
            )
        }
    }
}
