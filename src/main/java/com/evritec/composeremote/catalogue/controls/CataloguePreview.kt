/*
 * Renders a layout described by a JSON string next to that same JSON text.
 * CataloguePreviewFromJson decodes the layout string and the fixed themeJson into maps. It hands
 * both, with no variables, to DynamicLayoutWithVariables inside a bordered box. It then echoes the
 * input string in a read-only monospace text field.
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvaro.Text
import com.evritec.composeremote.component.DynamicLayoutWithVariables
import com.evritec.composeremote.component.LayoutWithVariables
import com.evritec.composeremote.utils.json

/**
 * Both palettes have the same groups and keys, so either one can supply the same lookups; only the
 * colour values differ between light and dark.
 */
const val themeJson = """
{
    "lightColors": {
      "backgrounds": {
        "background": "#FFFFFF"
      },
      "text": {
        "primary": "#1C1C1E",
        "secondary": "#3A3A3C"
      },
      "visuals": {
        "visual": "#007AFF"
      },
      "interface": {
        "icons": "#8E8E93"
      }
    },
    "darkColors": {
      "backgrounds": {
        "background": "#000000"
      },
      "text": {
        "primary": "#FFFFFF",
        "secondary": "#EBEBF5"
      },
      "visuals": {
        "visual": "#0A84FF"
      },
      "interface": {
        "icons": "#98989D"
      }
    }
}
"""

@Composable
fun CataloguePreviewFromJson(jsonString: String, modifier: Modifier = Modifier) {
    // Keyed on jsonString, so the map is decoded again only when the input string changes, and
    // recompositions with the same string reuse the decoded map.
    val jsonMap = remember(jsonString) {
        json.decodeFromString<Map<String, Any>>(jsonString)
    }

    // themeJson is a constant, so this remember has no key and decodes once for as long as this
    // call stays in the composition.
    val themeMap = remember {
        json.decodeFromString<Map<String, Any>>(themeJson)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            "Component preview",
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 16.sp
        )
        // The fixed 400dp height bounds the preview whatever the layout's size, and the red border
        // shows where that area ends.
        Box(
            Modifier
                .height(400.dp)
                .fillMaxWidth()
                .border(1.dp, color = Color.Red),
            contentAlignment = Alignment.TopStart
        ) {
            // The variables map is empty, so the layout is drawn with no variable values supplied;
            // only the theme and the layout maps are given.
            DynamicLayoutWithVariables(
                layoutWithVariables = LayoutWithVariables(
                    variables = emptyMap(),
                    themes = themeMap,
                    layout = jsonMap
                ),
                modifier = Modifier.background(Color.Gray),
            )
        }

        Spacer(Modifier.height(32.dp))

        Text(
            "Generated JSON Configuration:",
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 16.sp
        )

        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Color.Gray.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The change callback discards input and readOnly is set, so the field always shows
            // jsonString exactly as passed in.
            TextField(
                value = jsonString,
                onValueChange = {},
                textStyle = LocalTextStyle.current.copy(
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                ),
                readOnly = true
            )
        }
    }
}
