package com.evritec.composeremote.theme

import androidx.compose.ui.graphics.Color

/**
 * Resolves a color string into a Compose [Color], respecting the current theme.
 *
 * Supported formats:
 * - Hex format (3, 4, 6, or 8 digits)
 * - Dual color format: `#LIGHT_COLOR|#DARK_COLOR`
 */
fun resolveColor(colorString: String, isDarkMode: Boolean): Color {
    // Any parse failure, including non-hex digits, is logged and yields Color.Unspecified instead
    // of throwing.
    return runCatching {
        resolveColorInternal(
            colorString = colorString,
            isDarkMode = isDarkMode
        )
    }.onFailure {
        println("Failed to resolve color: $colorString")
    }.getOrDefault(Color.Unspecified)
}

private fun resolveColorInternal(colorString: String, isDarkMode: Boolean): Color = when {

    // Dual color format (#Light|#Dark)
    colorString.startsWith("#") && colorString.contains("|") -> {
        // More than one '|' fails the require below; only the first part needs a leading '#'.
        val parts = colorString.split("|")

        require(parts.size == 2) {
            "Invalid dual color format (expected #COLOR|#COLOR): $colorString"
        }

        val light = parseHexColor(parts[0])
        val dark = parseHexColor(parts[1])

        if (isDarkMode) dark else light
    }

    // Single hex color
    colorString.startsWith("#") -> parseHexColor(colorString)

    // Invalid format
    else -> throw IllegalArgumentException("Invalid color format: $colorString")
}

/**
 * Parses a hexadecimal color string into a [Color].
 *
 * Supported formats:
 * - `#RGB` → `#FFRRGGBB`
 * - `#ARGB` → `#AARRGGBB`
 * - `#RRGGBB` → `#FFRRGGBB`
 * - `#AARRGGBB`
 */
private fun parseHexColor(hexString: String): Color {
    // The '#' is optional here, so "#FFF|000" also resolves its dark part.
    val hex = hexString.removePrefix("#")

    // Example: "#F0A" expands to "FFFF00AA", which is opaque with red FF, green 00 and blue AA.
    val resolvedHex = when (hex.length) {

        // #RGB -> #FFRRGGBB
        3 -> {
            val r = hex[0].toString().repeat(2)
            val g = hex[1].toString().repeat(2)
            val b = hex[2].toString().repeat(2)
            "FF$r$g$b"
        }

        // #ARGB -> #AARRGGBB
        4 -> {
            val a = hex[0].toString().repeat(2)
            val r = hex[1].toString().repeat(2)
            val g = hex[2].toString().repeat(2)
            val b = hex[3].toString().repeat(2)
            "$a$r$g$b"
        }

        // #RRGGBB -> #FFRRGGBB
        6 -> "FF$hex"

        // #AARRGGBB
        8 -> hex

        else -> throw IllegalArgumentException("Invalid hex color format: $hexString")
    }

    // Eight hex digits fit in a Long; Color(Long) reads its low 32 bits as AARRGGBB.
    return Color(resolvedHex.toLong(16))
}
