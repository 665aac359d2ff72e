package com.evritec.composeremote.fonts

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Interface for loading fonts from remote providers.
 */
interface FontProvider {
    /**
     * Loads a font by name and weight from a remote source.
     *
     * @param fontName The name of the font to load (e.g., "Roboto")
     * @param weights The font weights to include in the FontFamily (e.g., Light, Normal, Bold)
     * @return FontFamily containing the loaded font, or null if loading failed
     */
    suspend fun loadFont(fontName: String, weights: List<FontWeight> = listOf(FontWeight.Normal)): FontFamily?
}
