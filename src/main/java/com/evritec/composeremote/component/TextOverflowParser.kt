package com.evritec.composeremote.component

import androidx.compose.ui.text.style.TextOverflow

object TextOverflowParser {
    // Reads a Text node's "overflow": Clip (the default), Ellipsis or Visible.
    fun getOverflow(map: Map<String, Any?>): TextOverflow = when (map["overflow"]) {
        "Ellipsis" -> TextOverflow.Ellipsis
        "Visible" -> TextOverflow.Visible
        else -> TextOverflow.Clip
    }
}
