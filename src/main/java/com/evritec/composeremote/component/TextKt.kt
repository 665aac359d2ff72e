package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.melvaro.LocalTextStyle
import com.evritec.composeremote.fonts.FontProviderFactory
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

@Composable
fun Text(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    val darkTheme = isDarkTheme()

    // Extract content with variable substitution
    val content: String = componentMap.readValue("content", "") as String

    // Extract maxLines with variable substitution
    val maxLines: Int? = componentMap.readValue<Int>("maxLines")

    // Extract annotatedStringContent with variable substitution
    val annotatedStringContent: AnnotatedString? = componentMap.readValue<AnnotatedString>("annotatedStringContent")

    // Extract annotated with variable substitution
    val annotated: Map<String, Any?>? = componentMap.readValue<Map<String, Any?>>("annotated")

    // A direct AnnotatedString wins over the "annotated" map, and plain "content" is used only
    // when neither is present.
    val annotatedStringParams: AnnotatedString? = if (annotatedStringContent != null) {
        // If we have a direct reference to an AnnotatedString from a variable, use that
        annotatedStringContent
    } else if (annotated != null) {
        val contentAnnotated: String = annotated.readValue("content", "") as String
        val items = annotated.readValue<List<Map<String, Any>>>("items", emptyList()) as List<Map<String, Any>>

        // Parse the annotated string with templating
        parseTemplatedAnnotatedString(contentAnnotated, items, darkTheme)
    } else {
        null
    }

    // Extract textStyle with variable substitution
    val textStyle: Map<String, Any?>? = componentMap.readValue<Map<String, Any?>>("textStyle")
    // Keyed on darkTheme as well, so theme colors are parsed again when the theme flips.
    val textStyleParams = remember(textStyle, darkTheme) {
        textStyle?.let { parseTextStyle(it, darkTheme) }
    }

    // Create a font provider for platform-specific implementations
    val fontProvider = remember { FontProviderFactory.createFontProvider() }

    // State to hold the asynchronously loaded font
    val fontFamilyState = remember { mutableStateOf<FontFamily?>(null) }

    // Base style from theme
    val baseStyle = LocalTextStyle.current

    // Apply style changes from textStyleParams
    val styleFromTextStyle = if (textStyleParams != null) {
        baseStyle.merge(
            color = textStyleParams.color ?: Color.Unspecified,
            fontSize = textStyleParams.fontSize ?: TextUnit.Unspecified,
            fontWeight = textStyleParams.fontWeight,
            fontStyle = textStyleParams.fontStyle,
            fontSynthesis = textStyleParams.fontSynthesis,
            letterSpacing = textStyleParams.letterSpacing ?: TextUnit.Unspecified,
            textDecoration = textStyleParams.textDecoration,
            shadow = textStyleParams.shadow,
            textAlign = textStyleParams.textAlign ?: TextAlign.Unspecified,
            textDirection = textStyleParams.textDirection ?: TextDirection.Unspecified,
            lineHeight = textStyleParams.lineHeight ?: TextUnit.Unspecified,
            baselineShift = textStyleParams.baselineShift,
            background = textStyleParams.background ?: Color.Unspecified
        )
    } else {
        baseStyle
    }

    val color = componentMap.readValue<String>("color")
        ?.resolveColor(darkTheme)

    val fontSize = componentMap.readValue<Float>("fontSize")?.sp

    val fontWeight = parseFontWeight(componentMap.readValue<String>("fontWeight"))

    val fontStyle = parseFontStyle(componentMap.readValue<String>("fontStyle"))

    val textAlign = parseTextAlign(componentMap.readValue<String>("textAlign"))

    val textDecoration = parseTextDecoration(componentMap.readValue<String>("textDecoration"))

    // Check if a custom font family is specified
    val fontFamilyName: String? = componentMap.readValue<String>("fontFamily") ?: textStyleParams?.fontFamily

    // Load the font asynchronously when the font family name changes
    LaunchedEffect(fontFamilyName) {
        fontFamilyName?.let { fontName ->
            // Load the font with the appropriate weight
            val loadedFont = fontProvider.loadFont(
                familyName = fontName,
                weights = listOfNotNull(fontWeight ?: textStyleParams?.fontWeight ?: FontWeight.Normal)
            )

            // The font stays null until loading finishes, so text first draws without it and
            // recomposes once this state is written.
            fontFamilyState.value = loadedFont
        }
    }

    // Apply custom style changes if specified
    val finalStyle = styleFromTextStyle
        .merge(
            color = color ?: Color.Unspecified,
            fontSize = fontSize ?: TextUnit.Unspecified,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            fontFamily = fontFamilyState.value,
            textDecoration = textDecoration,
            textAlign = textAlign ?: TextAlign.Unspecified
        )

    val overflow = TextOverflowParser.getOverflow(componentMap)

    val modifierResult = modifier.map(componentMap)

    // Use the AnnotatedString if available, otherwise use simple Text
    if (annotatedStringParams != null) {
        com.melvaro.Text(
            text = annotatedStringParams,
            modifier = modifierResult,
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            color = finalStyle.color,
            lineHeight = finalStyle.lineHeight,
            maxLines = maxLines ?: Int.MAX_VALUE,
            overflow = overflow
        )
    } else {
        com.melvaro.Text(
            text = content,
            modifier = modifierResult,
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            lineHeight = finalStyle.lineHeight,
            color = finalStyle.color,
            maxLines = maxLines ?: Int.MAX_VALUE,
            overflow = overflow
        )
    }
}

// Reads a value from the map, resolving a "{name}" reference against the map's "variables",
// converting numbers to the requested type and applying variable substitution
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.readValue(key: String, defaultValue: T? = null): T? {
    var raw: Any? = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
    // The default is used only when the key is absent, and it then goes through the same reference
    // lookup and conversion as a stored value.
    if (raw == null && !containsKey(key)) {
        raw = defaultValue
    }
    // Only a value that is wholly wrapped in braces is a variable reference, and the braces are
    // stripped, so "{title}" looks up "title"; a string like "Hi {name}" is left for
    // withVariables.
    val source: Any? = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" go to nested resolution, which requires "variables" to be a map;
        // plain names fall back to an empty map when "variables" is missing.
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as Map<String, Any?>, name)
        } else {
            ((this["variables"] as? Map<String, Any?>) ?: emptyMap()).getVariable(name)
        }
    } else {
        raw
    }
    // Numbers are converted rather than cast, so an Int 14 read as Float gives 14.0f and a Double
    // 1.9 read as Int gives 1, truncated.
    val value: T? = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: defaultValue
    // Keys beginning with "gradient" pass true to withVariables.
    return value?.withVariables(this, key.startsWith("gradient")) as T?
}
