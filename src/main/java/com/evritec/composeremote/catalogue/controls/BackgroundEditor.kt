/*
 * Edits a background description and reports it upward as a nested map of strings, numbers and
 * lists. The state variables hold the user's input, and a remembered map is rebuilt from them
 * whenever any of them changes. A LaunchedEffect hands each new map to onBackgroundUpdated. A
 * toggle chooses between a linear gradient, built from an editable list of color stops and
 * start/end coordinates, and a single color. The corner radius is emitted in both modes.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The callback fires on first composition and again each time the built map changes. With the
 * default state it receives only {"cornerRadius": 0}, because the color is blank and the gradient
 * is off.
 */
@Composable
fun BackgroundEditor(
    modifier: Modifier = Modifier,
    onBackgroundUpdated: (Map<String, Any>) -> Unit
) {
    // A blank color emits no "color" key at all.
    var color by remember { mutableStateOf("") }
    var useGradient by remember { mutableStateOf(false) }
    // The nullable type lets the control clear the value; null leaves "cornerRadius" out of the
    // map.
    var cornerRadius by remember { mutableStateOf<Int?>(0) }

    // Stops are replaced through copy rather than mutated in place, so every edit changes the
    // list's contents and triggers recomposition.
    val gradientStops = remember {
        mutableStateListOf(
            GradientStop("#FF0000", 0.0f),
            GradientStop("#00FF00", 0.5f),
            GradientStop("#0000FF", 1.0f)
        )
    }
    // A null coordinate drops that axis from its offset map instead of sending a default.
    var startX by remember { mutableStateOf<Float?>(0f) }
    var startY by remember { mutableStateOf<Float?>(50f) }
    var endX by remember { mutableStateOf<Float?>(0f) }
    var endY by remember { mutableStateOf<Float?>(100f) }

    // The list is passed as a fresh toList() copy so the key is compared by contents. The state
    // list itself stays the same object after an edit.
    val backgroundMap = remember(
        color,
        useGradient,
        gradientStops.toList(),
        startX,
        startY,
        endX,
        endY,
        cornerRadius
    ) {
        buildMap<String, Any> {
            // While the gradient is on, any entered solid color is ignored. The empty check is a
            // guard, since the remove button never goes below two stops.
            if (useGradient && gradientStops.isNotEmpty()) {
                val colorStopsList = gradientStops.map {
                    mapOf("position" to it.position, "color" to it.color)
                }

                // For example, if Start X is cleared, startX is null and "start" becomes {"y":
                // 50.0}.
                val startOffset = buildMap<String, Float> {
                    startX?.let { put("x", it) }
                    startY?.let { put("y", it) }
                }
                val endOffset = buildMap<String, Float> {
                    endX?.let { put("x", it) }
                    endY?.let { put("y", it) }
                }

                putAll(
                    mapOf(
                        "linearGradient" to mapOf(
                            "colorStops" to colorStopsList,
                            "start" to startOffset,
                            "end" to endOffset
                        )
                    )
                )
            } else if (color.isNotBlank()) {
                putAll(mapOf("color" to color))
            }

            // This runs after either branch, so a gradient or color map can carry a radius, or the
            // map can hold the radius alone.
            cornerRadius?.let { put("cornerRadius", it) }
        }
    }

    // Effect keys are compared with equals, so a map rebuilt with identical contents does not call
    // the callback again.
    LaunchedEffect(backgroundMap) {
        onBackgroundUpdated(backgroundMap)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BooleanControl(
            label = "Use Gradient",
            value = useGradient,
            onValueChange = { useGradient = it }
        )

        if (useGradient) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each row's lambdas capture the index and stop from this composition and write a
                // whole new stop back at that index.
                gradientStops.forEachIndexed { index, stop ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ColorControl(
                            label = "C${index + 1}",
                            value = stop.color,
                            onValueChange = { newColor ->
                                gradientStops[index] = stop.copy(
                                    color = newColor
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                        // A null from the float control is stored as position 0.
                        FloatControl(
                            label = "S${index + 1}",
                            value = stop.position,
                            onValueChange = { newPos ->
                                gradientStops[index] = stop.copy(
                                    position = newPos ?: 0f
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                        // A gradient keeps at least two stops: the button is disabled at two, and
                        // the click handler checks the count again.
                        Button(
                            onClick = {
                                if (gradientStops.size > 2) {
                                    gradientStops.removeAt(index)
                                }
                            },
                            enabled = gradientStops.size > 2
                        ) {
                            Text("-")
                        }
                    }
                }
                // For example, with a furthest stop at 0.95, 1.05 is clamped to 1.0. Repeated adds
                // then stack stops at 1.0.
                Button(
                    onClick = {
                        // New stop goes just after the furthest one; an empty list starts in the middle
                        val lastPos =
                            if (gradientStops.isNotEmpty()) (gradientStops.maxOfOrNull { it.position } ?: 0f) + 0.1f else 0.5f
                        val newPos = lastPos.coerceAtMost(1.0f)
                        gradientStops.add(GradientStop("#FFFFFF", newPos))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Add Color Stop")
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // toFloatOrNull turns text that does not parse as a number into null, so the field
                // shows empty and the key is omitted.
                TextControl(
                    label = "Start X",
                    text = startX?.toString() ?: "",
                    onValueChange = { startX = it.toFloatOrNull() })
                TextControl(
                    label = "Start Y",
                    text = startY?.toString() ?: "",
                    onValueChange = { startY = it.toFloatOrNull() })
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextControl(
                    label = "End X",
                    text = endX?.toString() ?: "",
                    onValueChange = { endX = it.toFloatOrNull() })
                TextControl(
                    label = "End Y",
                    text = endY?.toString() ?: "",
                    onValueChange = { endY = it.toFloatOrNull() })
            }
        } else {
            // Shown only in solid mode; its value is emitted only when it is not blank.
            ColorControl(
                label = "Color",
                value = color,
                onValueChange = { color = it })
        }

        // Displayed in both modes, since the radius is independent of the fill.
        IntControl(
            label = "Corner Radius",
            value = cornerRadius,
            onValueChange = { cornerRadius = it })
    }
}
