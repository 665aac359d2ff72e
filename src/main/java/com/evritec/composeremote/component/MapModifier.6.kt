package com.evritec.composeremote.component

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Applies every padding value that is set; null values leave the modifier unchanged.
fun Modifier.paddingMap(
    padding: Int?,
    paddingHorizontal: Int?,
    paddingVertical: Int?,
    paddingStart: Int?,
    paddingTop: Int?,
    paddingEnd: Int?,
    paddingBottom: Int?
): Modifier {
    // Each padding that is set is chained onto the previous ones, so the values add up: padding 8
    // with paddingStart 4 gives 12 at the start.
    return this
        .ifNotNull(padding) { padding(it.dp) }
        .ifNotNull(paddingHorizontal) { padding(horizontal = it.dp) }
        .ifNotNull(paddingVertical) { padding(vertical = it.dp) }
        .ifNotNull(paddingStart) { padding(start = it.dp) }
        .ifNotNull(paddingTop) { padding(top = it.dp) }
        .ifNotNull(paddingEnd) { padding(end = it.dp) }
        .ifNotNull(paddingBottom) { padding(bottom = it.dp) }
}

fun parseColor(colorStr: String): Color? {
    return try {
        var cleanColor = colorStr
        if (cleanColor.startsWith("#")) {
            cleanColor = cleanColor.substring(1)
        }
        when (cleanColor.length) {
            6 -> { // RRGGBB
                // Six digits carry no alpha, so the alpha byte is forced to FF to make the color
                // fully opaque.
                val colorInt = cleanColor.toLong(16) or 0x00000000FF000000L
                Color(colorInt)
            }
            8 -> { // AARRGGBB
                val colorInt = cleanColor.toLong(16)
                Color(colorInt)
            }
            3 -> { // RGB
                // Each shorthand digit is doubled, so "0F8" becomes FF00FF88.
                val r = cleanColor[0].toString().repeat(2)
                val g = cleanColor[1].toString().repeat(2)
                val b = cleanColor[2].toString().repeat(2)
                val colorInt = "FF$r$g$b".toLong(16)
                Color(colorInt)
            }
            4 -> { // ARGB
                val a = cleanColor[0].toString().repeat(2)
                val r = cleanColor[1].toString().repeat(2)
                val g = cleanColor[2].toString().repeat(2)
                val b = cleanColor[3].toString().repeat(2)
                val colorInt = "$a$r$g$b".toLong(16)
                Color(colorInt)
            }
            else -> null
        }
    } catch (e: Exception) {
        // Any digit that is not hex makes toLong throw, so the result is null.
        null
    }
}
