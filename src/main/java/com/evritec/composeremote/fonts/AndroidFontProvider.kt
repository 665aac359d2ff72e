/*
 * Loads font families through the Google Play services downloadable-fonts provider, building one
 * Font per requested weight from a single shared provider configuration.
 */
package com.evritec.composeremote.fonts

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import com.evritec.composeremote.app.R

/**
 * Android-specific font provider implementation using Google Fonts.
 */
class AndroidFontProvider : FontProvider {

    /**
     * The authority, package and certificate array identify the font provider, and this one
     * instance is reused by every loadFont call.
     */
    private val provider: GoogleFont.Provider = GoogleFont.Provider(
        providerAuthority = "com.google.android.gms.fonts",
        providerPackage = "com.google.android.gms",
        certificates = R.array.com_google_android_gms_fonts_certs
    )

    override suspend fun loadFont(fontName: String, weights: List<FontWeight>): FontFamily? {
        return try {
            val googleFont = GoogleFont(fontName)
            // Each weight becomes a Font entry for the same family name.
            val fonts = weights.map { weight ->
                Font(googleFont, provider, weight)
            }
            FontFamily(fonts)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
