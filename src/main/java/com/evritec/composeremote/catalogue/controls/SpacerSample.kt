/*
 * Builds a live Spacer demo: the user edits a modifier in a collapsible control, and a preview
 * shows Spacers inside a Column and a Row. The modifier map from ModifierControl goes through
 * mapSpacerSample into a nested map tree, which is encoded to JSON and handed to
 * CataloguePreviewFromJson. State lives only in this composable, and each edit rebuilds the tree
 * and re-encodes it.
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
fun SpacerSample(modifier: Modifier = Modifier) {
    // Stored inverted: false means expanded, so the control starts open, and onChange flips the
    // value back before storing it.
    var modifierExpanded by remember { mutableStateOf(false) }
    // Starts empty, so the first preview has Spacers with no modifier entry until ModifierControl
    // reports one.
    var modifierRemote by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    val sampleMap = mapSpacerSample(modifierRemote)
    // Maps compare by content, so the JSON is re-encoded only when the built tree actually
    // changes, not on every recomposition.
    val sampleJson = remember(sampleMap) {
        json.encodeToString(sampleMap)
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
            expanded = !modifierExpanded,
            onChange = { modifierExpanded = !it },
        ) {
            ModifierControl { modifierRemote = it }
        }

        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )

        CataloguePreviewFromJson(
            jsonString = sampleJson,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Both user-driven Spacers receive the same modifierMap, one between Text 1 and Text 2 and one
 * between Left Text and Right Text, so one edit shows its effect vertically and horizontally. The
 * fixed 32-height Spacer only separates the two demos.
 */
private fun mapSpacerSample(modifierMap: Map<String, Any>) : Map<String, Any> {
    return buildMap {
        set("type", "Column")
        set("children", listOf(
            buildMap {
                set("type", "Text")
                set("content", "Spacer in Column:")
            },
            buildMap {
                set("type", "Text")
                set("content", "Text 1")
            },
            buildMap {
                set("type", "Spacer")
                // An empty map leaves out the "modifier" key instead of sending an empty object.
                if (modifierMap.isNotEmpty()) {
                    set("modifier", modifierMap)
                }
            },
            buildMap {
                set("type", "Text")
                set("content", "Text 2")
            },
            buildMap {
                set("type", "Spacer")
                set("modifier", mapOf("height" to 32))
            },
            buildMap {
                set("type", "Text")
                set("content", "Spacer in Row:")
            },
            buildMap {
                set("type", "Row")
                set("children", listOf(
                    buildMap {
                        set("type", "Text")
                        set("content", "Left Text")
                    },
                    buildMap {
                        set("type", "Spacer")
                        if (modifierMap.isNotEmpty()) {
                            set("modifier", modifierMap)
                        }
                    },
                    buildMap {
                        set("type", "Text")
                        set("content", "Right Text")
                    }
                ))
            }
        ))
    }
}
