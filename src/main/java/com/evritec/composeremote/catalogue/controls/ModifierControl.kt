/*
 * Composable editor that holds a set of layout settings (size, fill flags, padding sides, scroll
 * flags and background) as local state, turns them into a nested string-keyed map, and passes that
 * map to a callback each time it changes. Each setting is edited by an IntControl, BooleanControl
 * or BackgroundEditor inside a collapsible section. An edit writes state, which causes
 * recomposition. The remember block then rebuilds the map because one of its keys changed. The
 * LaunchedEffect keyed on the map then fires the callback. The callback also runs on first
 * composition with the default values.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvaro.Text

/**
 * With the defaults, the first map sent is fillMaxWidth true, fillMaxHeight and fillMaxSize false,
 * verticalScroll and horizontalScroll true, and padding {all 8, top 0, bottom 0}. It has no width,
 * height, size or background keys. State is held with remember, so it lasts across recompositions
 * only while this call stays in the composition.
 */
@Composable
fun ModifierControl(
    modifier: Modifier = Modifier,
    onModifierUpdated: (Map<String, Any>) -> Unit
) {
    // ── Size ──────────────────────────────────────────────────────────────
    var width  by remember { mutableStateOf<Int?>(null) }
    // Null means unset, and the matching key is left out of the map rather than sent as zero.
    var height by remember { mutableStateOf<Int?>(null) }
    var size   by remember { mutableStateOf<Int?>(null) }

    // ── Fill ──────────────────────────────────────────────────────────────
    var fillMaxWidth  by remember { mutableStateOf(true) }
    // The three fill flags are independent, and each is written to the map even when false.
    var fillMaxHeight by remember { mutableStateOf(false) }
    var fillMaxSize   by remember { mutableStateOf(false) }

    // ── Padding (all sides nullable) ──────────────────────────────────────
    var paddingAll        by remember { mutableStateOf<Int?>(8) }
    // Sides left null drop out of the padding group. Only all, top and bottom start with values.
    var paddingHorizontal by remember { mutableStateOf<Int?>(null) }
    var paddingVertical   by remember { mutableStateOf<Int?>(null) }
    var paddingStart      by remember { mutableStateOf<Int?>(null) }
    // Top and bottom start at 0 rather than null, so they appear in the padding group as 0 until
    // cleared.
    var paddingTop        by remember { mutableStateOf<Int?>(0) }
    var paddingEnd        by remember { mutableStateOf<Int?>(null) }
    var paddingBottom     by remember { mutableStateOf<Int?>(0) }

    // ── Scroll ────────────────────────────────────────────────────────────
    var verticalScroll   by remember { mutableStateOf(true) }
    // Both scroll flags start on and, like the fill flags, are always sent.
    var horizontalScroll by remember { mutableStateOf(true) }

    // ── Background (map<String, Any>) ─────────────────────────────────────
    var background by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }

    // The expansion flags only drive the UI. They are not keys of the remember block below, so
    // opening or closing a section neither rebuilds the map nor fires the callback.
    var sizeExpanded by remember { mutableStateOf(true) }
    var fillExpanded by remember { mutableStateOf(false) }
    var paddingExpanded by remember { mutableStateOf(false) }
    var scrollExpanded by remember { mutableStateOf(false) }
    var backgroundExpanded by remember { mutableStateOf(false) }


    // ── Serialize to render map ───────────────────────────────────────────
    // Omits null values and empty padding/background groups
    val map = remember(
        width, height, size,
        fillMaxWidth, fillMaxHeight, fillMaxSize,
        paddingAll, paddingHorizontal, paddingVertical,
        paddingStart, paddingTop, paddingEnd, paddingBottom,
        verticalScroll, horizontalScroll,
        background
    ) {
        // Built fresh on each recompute. If every side is null this map is empty, and the whole
        // padding key is omitted below.
        val paddingMap = buildMap<String, Any> {
            paddingAll?.let { put("all", it) }
            paddingHorizontal?.let { put("horizontal", it) }
            paddingVertical?.let { put("vertical", it) }
            paddingStart?.let { put("start", it) }
            paddingTop?.let { put("top", it) }
            paddingEnd?.let { put("end", it) }
            paddingBottom?.let { put("bottom", it) }
        }

        // This is the value of the remember block, so it is recreated only when one of the listed
        // state keys changes.
        buildMap<String, Any> {
            width?.let  { put("width", it) }
            height?.let { put("height", it) }
            size?.let   { put("size", it) }
            put("fillMaxWidth", fillMaxWidth)
            put("fillMaxHeight", fillMaxHeight)
            put("fillMaxSize", fillMaxSize)
            put("verticalScroll", verticalScroll)
            put("horizontalScroll", horizontalScroll)
            // Padding is nested as its own map, so a receiver reads the sides under the padding
            // key, not at the top level.
            if (paddingMap.isNotEmpty()) put("padding", paddingMap)
            if (background.isNotEmpty()) put("background", background)
        }
    }
    // The effect restarts when the map is unequal to the previous one, then calls the callback
    // from its coroutine. Setting width from null to 5 sends a map with width 5. Setting it back
    // to null sends a map without width.
    LaunchedEffect(map) { onModifierUpdated(map) }
    // ── Layout ────────────────────────────────────────────────────────────
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Static heading above the collapsible sections.
        Text("Modifier Controls", fontSize = 16.sp)

        // The Size section is the only one open at first, because sizeExpanded starts true.
        CollapsableControl("Size",
            sizeExpanded,
            {
                sizeExpanded = it
            }) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Each setter writes straight into state, and the map rebuild and callback follow
                // on the next composition.
                IntControl("Width", width, { width = it })
                IntControl("Height", height, { height = it })
                IntControl("Size", size, { size = it })
            }
        }

        // Fill Max Width and Fill Max Height sit in one row and Fill Max Size in a second row. No
        // toggle changes any other flag.
        CollapsableControl("Fill",
            fillExpanded,
            {
            fillExpanded = it
        }) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                BooleanControl(
                    "Fill Max Width",
                    fillMaxWidth,
                    { fillMaxWidth = it })
                BooleanControl(
                    "Fill Max Height",
                    fillMaxHeight,
                    { fillMaxHeight = it })
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                BooleanControl(
                    "Fill Max Size",
                    fillMaxSize,
                    { fillMaxSize = it })
            }
        }

        CollapsableControl("Padding",
            paddingExpanded,
            {
            paddingExpanded = it
        }) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // The first row covers the shorthand groups: all, horizontal and vertical.
                IntControl("All", paddingAll, { paddingAll = it })
                IntControl(
                    "Horizontal",
                    paddingHorizontal,
                    { paddingHorizontal = it })
                IntControl(
                    "Vertical",
                    paddingVertical,
                    { paddingVertical = it })
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Per-side values go in separate rows and are stored alongside the shorthands, not
                // in place of them.
                IntControl(
                    "Start",
                    paddingStart,
                    { paddingStart = it })
                IntControl("Top", paddingTop, { paddingTop = it })
                IntControl("End", paddingEnd, { paddingEnd = it })
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Bottom gets a row of its own.
                IntControl(
                    "Bottom",
                    paddingBottom,
                    { paddingBottom = it })
            }
        }

        CollapsableControl("Scroll",
            scrollExpanded,
            {
            scrollExpanded = it
        }) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Scroll flags map one to one onto the verticalScroll and horizontalScroll keys.
                BooleanControl(
                    "Vertical Scroll",
                    verticalScroll,
                    { verticalScroll = it })
                BooleanControl(
                    "Horizontal Scroll",
                    horizontalScroll,
                    { horizontalScroll = it })
            }
        }

        // ── Background ────────────────────────────────────────────────────────
        CollapsableControl(label = "Background",
            expanded = backgroundExpanded,
            onChange = {
                backgroundExpanded = it
            }) {
            // Whatever map the editor reports replaces the background state whole. An empty map
            // drops the background key from the output.
            BackgroundEditor(
                onBackgroundUpdated = { background = it }
            )
        }
    }
}
