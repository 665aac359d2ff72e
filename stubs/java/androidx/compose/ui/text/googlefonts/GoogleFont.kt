// Stand-in for androidx.compose.ui:ui-text-google-fonts (not served): fetches nothing; a font by name is the
// system's font of that family name, else the default one.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.ArrayRes
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

class GoogleFont(val name: String) {
    class Provider(val providerAuthority: String, val providerPackage: String, @ArrayRes val certificates: Int)
}

/**
 * The provider is ignored and nothing is downloaded, unlike the library, which requests the font
 * from the provider's service.
 */
fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider, weight: FontWeight = FontWeight.W400, style: FontStyle = FontStyle.Normal): Font =
    SystemFont(googleFont.name, weight, style)

private class SystemFont(val familyName: String, override val weight: FontWeight, override val style: FontStyle) :
    AndroidFont(FontLoadingStrategy.Async, Loader, FontVariation.Settings()) {
    private object Loader : TypefaceLoader {
        override fun loadBlocking(context: Context, font: AndroidFont): Typeface = (font as SystemFont).typeface()
        override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface = (font as SystemFont).typeface()
    }

    fun typeface(): Typeface = Typeface.create(Typeface.create(familyName, Typeface.NORMAL), weight.weight, style == FontStyle.Italic)
}
