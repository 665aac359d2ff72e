/*
 * Turns a loosely typed component map into rendered text, with optional inline links and styled
 * spans. Text reads top-level properties through readValue, which resolves "{name}" references
 * against the map's "variables", converts numbers to the requested type and passes the result
 * through withVariables. Styling is layered in a fixed order: the ambient text style, then
 * properties parsed by parseTextStyle from the nested "textStyle" map, then top-level properties,
 * so a top-level value wins over its textStyle counterpart. Annotated content is built by
 * parseTemplatedAnnotatedString, which turns "@N{text}" markers into link or style spans using
 * extractSpanStyle. A named font family is loaded asynchronously into composition state.
 */
package com.evritec.composeremote.component

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable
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
import androidx.compose.ui.unit.TextUnit
import com.melvaro.LocalTextStyle
import com.evritec.composeremote.fonts.FontProviderFactory
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles

// Values written as "{name}" are looked up in the "variables" map before use.
@Suppress("ComplexMethod")
private fun parseTextStyle(textStyleMap: Map<String, Any?>, isDarkTheme: Boolean): TextStyleParams {
    // Each property below goes through the same four steps: read the raw entry, resolve a
    // whole-value "{name}" reference, narrow the result to the type the property needs, then pass
    // it through withVariables. A value of the wrong type becomes null at the narrowing step, and
    // that property is then left out of the returned parameters.
    val colorKey = "color"
    // A map lookup that throws is logged with the key name and treated as a missing entry, so one
    // bad lookup does not end the whole style parse.
    val colorTemplate = runCatching {
        textStyleMap[colorKey]
    }.onFailure {
        println("Error: ${it.message} - $colorKey")
    }.getOrNull()
    // Only a value wrapped entirely in braces counts as a reference; a string such as "a{b}" is
    // used as it stands. A one-character string cannot both start with "{" and end with "}", so
    // the substring below always has a valid range.
    val colorTemplateWithVariables = if (
        colorTemplate is String && colorTemplate.startsWith("{") && colorTemplate.endsWith("}")
    ) {
        // Strips the two braces, so "{accent}" becomes the name "accent".
        val variable = colorTemplate.substring(1, colorTemplate.length - 1)
        val colorInTemplate = if (variable.contains("#")) {
            // A name containing "#" takes the nested path. Both paths fall back to an empty map
            // when "variables" is missing or not a map. Every property repeats this split.
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        // A reference that resolves to something other than a string, such as a number or a map,
        // leaves the color null.
        colorInTemplate as? String
    } else {
        colorTemplate as? String
    }
    // The gradient flag is false here because "color" does not start with "gradient"; the same
    // holds for every key in this function.
    val color = colorTemplateWithVariables?.let { withVariables(it, textStyleMap, colorKey.startsWith("gradient")) }

    val fontSizeKey = "fontSize"
    val fontSizeTemplate = runCatching {
        textStyleMap[fontSizeKey]
    }.onFailure {
        println("Error: ${it.message} - $fontSizeKey")
    }.getOrNull()
    // Size-like properties accept any Number and convert it to Float, so 16 gives 16f and 16.5
    // gives 16.5f. A numeric string such as "16" is not parsed and yields null.
    val fontSizeTemplateWithVariables = if (
        fontSizeTemplate is String && fontSizeTemplate.startsWith("{") && fontSizeTemplate.endsWith("}")
    ) {
        val variable = fontSizeTemplate.substring(1, fontSizeTemplate.length - 1)
        val fontSizeVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (fontSizeVal as? Number)?.toFloat()
    } else (fontSizeTemplate as? Number)?.toFloat()
    // The float is applied in sp in the return block, so 16f becomes 16.sp.
    val fontSize = fontSizeTemplateWithVariables?.let { withVariables(it, textStyleMap, fontSizeKey.startsWith("gradient")) }

    val fontWeightKey = "fontWeight"
    val fontWeightTemplate = runCatching {
        textStyleMap[fontWeightKey]
    }.onFailure {
        println("Error: ${it.message} - $fontWeightKey")
    }.getOrNull()
    val fontWeightTemplateWithVariables = if (
        fontWeightTemplate is String && fontWeightTemplate.startsWith("{") && fontWeightTemplate.endsWith("}")
    ) {
        val variable = fontWeightTemplate.substring(1, fontWeightTemplate.length - 1)
        val fontWeightVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        // fontWeight must be a string. A plain number such as 700 becomes null here, while the
        // string "700" is later accepted by parseFontWeight.
        fontWeightVal as? String
    } else fontWeightTemplate as? String
    val fontWeight = fontWeightTemplateWithVariables?.let { withVariables(it, textStyleMap, fontWeightKey.startsWith("gradient")) }

    val fontStyleKey = "fontStyle"
    val fontStyleTemplate = runCatching {
        textStyleMap[fontStyleKey]
    }.onFailure {
        println("Error: ${it.message} - $fontStyleKey")
    }.getOrNull()
    val fontStyleTemplateWithVariables = if (
        fontStyleTemplate is String && fontStyleTemplate.startsWith("{") && fontStyleTemplate.endsWith("}")
    ) {
        val variable = fontStyleTemplate.substring(1, fontStyleTemplate.length - 1)
        val fontStyleVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontStyleVal as? String
    } else fontStyleTemplate as? String
    // Only "Italic" and "Normal" survive the later mapping in parseFontStyle; any other string
    // ends up as a null style.
    val fontStyle = fontStyleTemplateWithVariables?.let { withVariables(it, textStyleMap, fontStyleKey.startsWith("gradient")) }

    val fontSynthesisKey = "fontSynthesis"
    val fontSynthesisTemplate = runCatching {
        textStyleMap[fontSynthesisKey]
    }.onFailure {
        println("Error: ${it.message} - $fontSynthesisKey")
    }.getOrNull()
    val fontSynthesisTemplateWithVariables = if (
        fontSynthesisTemplate is String && fontSynthesisTemplate.startsWith("{") && fontSynthesisTemplate.endsWith("}")
    ) {
        val variable = fontSynthesisTemplate.substring(1, fontSynthesisTemplate.length - 1)
        val fontSynthesisVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontSynthesisVal as? String
    } else fontSynthesisTemplate as? String
    // The string is mapped to one of the four FontSynthesis values in the return block; any other
    // text leaves fontSynthesis null.
    val fontSynthesis = fontSynthesisTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        fontSynthesisKey.startsWith("gradient")
    ) }

    val letterSpacingKey = "letterSpacing"
    val letterSpacingTemplate = runCatching {
        textStyleMap[letterSpacingKey]
    }.onFailure {
        println("Error: ${it.message} - $letterSpacingKey")
    }.getOrNull()
    val letterSpacingTemplateWithVariables = if (
        letterSpacingTemplate is String && letterSpacingTemplate.startsWith("{") && letterSpacingTemplate.endsWith("}")
    ) {
        val variable = letterSpacingTemplate.substring(1, letterSpacingTemplate.length - 1)
        val letterSpacingVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (letterSpacingVal as? Number)?.toFloat()
    } else (letterSpacingTemplate as? Number)?.toFloat()
    // letterSpacing accepts any Number, so 1 becomes 1f and then 1.sp.
    val letterSpacing = letterSpacingTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        letterSpacingKey.startsWith("gradient")
    ) }
    val baselineShiftKey = "baselineShift"
    val baselineShiftTemplate = runCatching {
        textStyleMap[baselineShiftKey]
    }.onFailure {
        println("Error: ${it.message} - $baselineShiftKey")
    }.getOrNull()
    val baselineShiftTemplateWithVariables = if (
        baselineShiftTemplate is String && baselineShiftTemplate.startsWith("{") && baselineShiftTemplate.endsWith("}")
    ) {
        val variable = baselineShiftTemplate.substring(1, baselineShiftTemplate.length - 1)
        val baselineShiftVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (baselineShiftVal as? Number)?.toFloat()
    } else (baselineShiftTemplate as? Number)?.toFloat()
    // The float becomes a BaselineShift multiplier, so 0.5 yields BaselineShift(0.5f), the same
    // value Compose uses for BaselineShift.Superscript.
    val baselineShift = baselineShiftTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        baselineShiftKey.startsWith("gradient")
    ) }

    val backgroundKey = "background"
    val backgroundTemplate = runCatching {
        textStyleMap[backgroundKey]
    }.onFailure {
        println("Error: ${it.message} - $backgroundKey")
    }.getOrNull()
    val backgroundTemplateWithVariables = if (
        backgroundTemplate is String && backgroundTemplate.startsWith("{") && backgroundTemplate.endsWith("}")
    ) {
        val variable = backgroundTemplate.substring(1, backgroundTemplate.length - 1)
        val backgroundVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        backgroundVal as? String
    } else backgroundTemplate as? String
    // background is a color string resolved with the theme flag in the same way as color, and it
    // becomes the text background in the merged style.
    val background = backgroundTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        backgroundKey.startsWith("gradient")
    ) }

    val textDecorationKey = "textDecoration"
    val textDecorationTemplate = runCatching {
        textStyleMap[textDecorationKey]
    }.onFailure {
        println("Error: ${it.message} - $textDecorationKey")
    }.getOrNull()
    val textDecorationTemplateWithVariables = if (
        textDecorationTemplate is String && textDecorationTemplate.startsWith("{") && textDecorationTemplate.endsWith("}")
    ) {
        val variable = textDecorationTemplate.substring(1, textDecorationTemplate.length - 1)
        val textDecorationVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textDecorationVal as? String
    } else textDecorationTemplate as? String
    // Only the single names handled by parseTextDecoration are recognised, so a combined value
    // such as "Underline LineThrough" becomes null.
    val textDecoration = textDecorationTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        textDecorationKey.startsWith("gradient")
    ) }

    val shadowKey = "shadow"
    val shadowTemplate = runCatching {
        textStyleMap[shadowKey]
    }.onFailure {
        println("Error: ${it.message} - $shadowKey")
    }.getOrNull()
    val shadowTemplateWithVariables = if (
        shadowTemplate is String && shadowTemplate.startsWith("{") && shadowTemplate.endsWith("}")
    ) {
        val variable = shadowTemplate.substring(1, shadowTemplate.length - 1)
        val shadowVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        // Unlike the other properties, shadow must be a map, or a reference that resolves to one;
        // a string value yields no shadow.
        shadowVal as? Map<String, Any?>
    } else shadowTemplate as? Map<String, Any?>
    val shadow = shadowTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        shadowKey.startsWith("gradient")
    ) }

    val textAlignKey = "textAlign"
    val textAlignTemplate = runCatching {
        textStyleMap[textAlignKey]
    }.onFailure {
        println("Error: ${it.message} - $textAlignKey")
    }.getOrNull()
    val textAlignTemplateWithVariables = if (
        textAlignTemplate is String && textAlignTemplate.startsWith("{") && textAlignTemplate.endsWith("}")
    ) {
        val variable = textAlignTemplate.substring(1, textAlignTemplate.length - 1)
        val textAlignVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textAlignVal as? String
    } else textAlignTemplate as? String
    // textAlign is mapped by parseTextAlign in the return block, and unmatched names leave it
    // null.
    val textAlign = textAlignTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        textAlignKey.startsWith("gradient")
    ) }

    val textDirectionKey = "textDirection"
    val textDirectionTemplate = runCatching {
        textStyleMap[textDirectionKey]
    }.onFailure {
        println("Error: ${it.message} - $textDirectionKey")
    }.getOrNull()
    val textDirectionTemplateWithVariables = if (
        textDirectionTemplate is String && textDirectionTemplate.startsWith("{") && textDirectionTemplate.endsWith("}")
    ) {
        val variable = textDirectionTemplate.substring(1, textDirectionTemplate.length - 1)
        val textDirectionVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        textDirectionVal as? String
    } else textDirectionTemplate as? String
    // Only "Ltr" and "Rtl" are mapped for textDirection; anything else, including other
    // TextDirection names, leaves it null.
    val textDirection = textDirectionTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        textDirectionKey.startsWith("gradient")
    ) }

    val lineHeightKey = "lineHeight"
    val lineHeightTemplate = runCatching {
        textStyleMap[lineHeightKey]
    }.onFailure {
        println("Error: ${it.message} - $lineHeightKey")
    }.getOrNull()
    val lineHeightTemplateWithVariables = if (
        lineHeightTemplate is String && lineHeightTemplate.startsWith("{") && lineHeightTemplate.endsWith("}")
    ) {
        val variable = lineHeightTemplate.substring(1, lineHeightTemplate.length - 1)
        val lineHeightVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        (lineHeightVal as? Number)?.toFloat()
    } else (lineHeightTemplate as? Number)?.toFloat()
    // lineHeight is converted to sp like fontSize, so 20 becomes 20.sp.
    val lineHeight = lineHeightTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        lineHeightKey.startsWith("gradient")
    ) }

    val fontFamilyKey = "fontFamily"
    val fontFamilyTemplate = runCatching {
        textStyleMap[fontFamilyKey]
    }.onFailure {
        println("Error: ${it.message} - $fontFamilyKey")
    }.getOrNull()
    val fontFamilyTemplateWithVariables = if (
        fontFamilyTemplate is String && fontFamilyTemplate.startsWith("{") && fontFamilyTemplate.endsWith("}")
    ) {
        val variable = fontFamilyTemplate.substring(1, fontFamilyTemplate.length - 1)
        val fontFamilyVal = if (variable.contains("#")) {
            resolveNestedVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        } else {
            getVariable(textStyleMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
        }
        fontFamilyVal as? String
    } else fontFamilyTemplate as? String
    // The font family stays a plain name here. Text loads the actual FontFamily asynchronously
    // from this name when the component map has no top-level "fontFamily".
    val fontFamilyVal = fontFamilyTemplateWithVariables?.let { withVariables(it,
        textStyleMap,
        fontFamilyKey.startsWith("gradient")
    ) }

    // Strings are turned into Compose values only here, after all lookups. Each property is
    // resolved on its own, so a failure in one leaves the others intact.
    return TextStyleParams(
            color = color?.resolveColor(isDarkTheme),
            fontSize = fontSize?.sp,
            fontWeight = parseFontWeight(fontWeight),
            fontStyle = parseFontStyle(fontStyle),
            fontSynthesis = when (fontSynthesis) {
                "Weight" -> FontSynthesis.Weight
                "All" -> FontSynthesis.All
                "None" -> FontSynthesis.None
                "Style" -> FontSynthesis.Style
                else -> null
            },
            letterSpacing = letterSpacing?.sp,
            baselineShift = baselineShift?.let { BaselineShift(it) },
            background = background?.resolveColor(isDarkTheme),
            textDecoration = parseTextDecoration(textDecoration),
            shadow = shadow?.let { shadowParams ->
                val shadowColor = shadowParams["color"]?.toString()
                // Offsets and blur accept numbers or numeric strings because each value goes
                // through toString().toFloatOrNull(). An offsetX of 2 gives 2f, "3.5" gives 3.5f,
                // and a missing or unparsable value gives 0f.
                val offsetX = shadowParams["offsetX"]?.toString()?.toFloatOrNull() ?: 0f
                val offsetY = shadowParams["offsetY"]?.toString()?.toFloatOrNull() ?: 0f
                val blurRadius = shadowParams["blurRadius"]?.toString()?.toFloatOrNull() ?: 0f

                // A shadow is built only when its map has a color; offsets and blur alone produce
                // no shadow.
                shadowColor?.let {
                    Shadow(
                        color = it.resolveColor(isDarkTheme),
                        offset = Offset(offsetX, offsetY),
                        blurRadius = blurRadius
                    )
                }
            },
            textAlign = parseTextAlign(textAlign),
            textDirection = when (textDirection) {
                "Ltr" -> TextDirection.Ltr
                "Rtl" -> TextDirection.Rtl
                else -> null
            },
            lineHeight = lineHeight?.sp,
            fontFamily = fontFamilyVal
        )
}

/**
 * Draws one text component from componentMap, choosing annotated text over plain content when
 * either "annotatedStringContent" or "annotated" is present. It must run inside composition
 * because it uses remember, LaunchedEffect and the ambient text style. State for the loaded font
 * survives recomposition at the same call site.
 */
@Composable
fun Text(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    // The theme flag feeds every color resolution below and is a key of the remembered textStyle
    // parse, so switching theme re-resolves the textStyle colors.
    val darkTheme = isDarkTheme()

    // Extract content with variable substitution
    val content: String = componentMap.readValue("content", "") as String

    // Extract maxLines with variable substitution
    val maxLines: Int? = componentMap.readValue<Int>("maxLines")

    // Extract annotatedStringContent with variable substitution
    val annotatedStringContent: AnnotatedString? = componentMap.readValue<AnnotatedString>("annotatedStringContent")

    // Extract annotated with variable substitution
    val annotated: Map<String, Any?>? = componentMap.readValue<Map<String, Any?>>("annotated")

    // A ready AnnotatedString from "annotatedStringContent" takes precedence. "annotated" is
    // parsed only when that is absent, and plain content is used only when both are null.
    val annotatedStringParams: AnnotatedString? = if (annotatedStringContent != null) {
        // If we have a direct reference to an AnnotatedString from a variable, use that
        annotatedStringContent
    } else if (annotated != null) {
        // The nested "annotated" map is read with the same readValue rules, so its "content" and
        // "items" may themselves be "{name}" references.
        val contentAnnotated: String = annotated.readValue("content", "") as String
        // Items are matched to markers by position, so the first map in this list answers
        // "@1{...}".
        val items = annotated.readValue<List<Map<String, Any>>>("items", emptyList()) as List<Map<String, Any>>

        // Parse the annotated string with templating
        parseTemplatedAnnotatedString(contentAnnotated, items, darkTheme)
    } else {
        null
    }

    // Extract textStyle with variable substitution
    val textStyle: Map<String, Any?>? = componentMap.readValue<Map<String, Any?>>("textStyle")
    // Parsing is remembered and rerun only when the textStyle map, compared by equality, or the
    // theme changes, rather than on every recomposition.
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
        // merge keeps the base value for each argument that is null or Unspecified, so only
        // properties actually present in textStyle override the ambient style.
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
        // Without a textStyle map, the ambient style alone is the base for the top-level overrides
        // below.
        baseStyle
    }

    // These top-level properties are merged after the textStyle ones, so a top-level "color"
    // replaces a textStyle color.
    val color = componentMap.readValue<String>("color")
        ?.resolveColor(darkTheme)

    // readValue converts any Number to Float, so an integer 18 gives 18f and then 18.sp.
    val fontSize = componentMap.readValue<Float>("fontSize")?.sp

    // This weight is read as a string and mapped by parseFontWeight. It also takes first place
    // when choosing the weight the font loader requests.
    val fontWeight = parseFontWeight(componentMap.readValue<String>("fontWeight"))

    val fontStyle = parseFontStyle(componentMap.readValue<String>("fontStyle"))

    // A top-level alignment replaces the textStyle one in the final merge, and
    // finalStyle.textAlign is then also passed to the text call directly.
    val textAlign = parseTextAlign(componentMap.readValue<String>("textAlign"))

    val textDecoration = parseTextDecoration(componentMap.readValue<String>("textDecoration"))

    // Check if a custom font family is specified
    val fontFamilyName: String? = componentMap.readValue<String>("fontFamily") ?: textStyleParams?.fontFamily

    // Load the font asynchronously when the font family name changes
    LaunchedEffect(fontFamilyName) {
        // The effect restarts only when fontFamilyName changes, so a new weight alone does not
        // reload the font. The requested weight is the top-level weight, else the textStyle
        // weight, else FontWeight.Normal, so the list always holds exactly one weight. When the
        // name turns null the block does nothing, and a previously loaded family stays in state.
        fontFamilyName?.let { fontName ->
            // Load the font with the appropriate weight
            val loadedFont = fontProvider.loadFont(
                fontName = fontName,
                weights = listOfNotNull(fontWeight ?: textStyleParams?.fontWeight ?: FontWeight.Normal)
            )

            // Writing the state triggers recomposition, and finalStyle then picks up the loaded
            // family. Until then fontFamily is null, and the merge keeps the inherited family.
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
        // maxLines defaults to Int.MAX_VALUE when absent, which places no line limit; readValue
        // converts a numeric 2.0 to 2.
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
        // Same call as above but with the plain content string; it gets the same style, line limit
        // and overflow as the annotated branch.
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
    // A lookup that throws is logged with the key and treated as null.
    var raw: Any? = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
    // Only an absent key falls back to defaultValue here. An explicit null stays null until the
    // final "?: defaultValue" below, so both cases end with the default. A "{name}" default used
    // for an absent key is resolved as a reference, like a stored value.
    if (raw == null && !containsKey(key)) {
        raw = defaultValue
    }
    val source: Any? = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        // lastIndex is the length minus one, so "{size}" (length 6) gives substring(1, 5), which
        // is the name "size".
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" go to nested resolution; both kinds fall back to an empty map when
        // "variables" is missing.
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        } else {
            getVariable((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name)
        }
    } else {
        raw
    }
    // T is reified, so the requested class is known at run time and numbers can be converted
    // instead of failing a cast.
    val value: T? = when (T::class) {
        // For Float, Double, Int and Long, any Number is converted. A stored 14 reads as 14f, and
        // a stored 2.9 read as Int becomes 2 because toInt truncates. A non-number falls back to a
        // plain cast, and a failed cast yields defaultValue.
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: defaultValue
    // Only the final typed value passes through withVariables. This map is the context, and the
    // gradient flag is true only for keys that start with "gradient".
    return value?.let { withVariables(it, this, key.startsWith("gradient")) } as T?
}

// A value written as "{name}" is looked up in the node's "variables" map.
private fun extractSpanStyle(
    nodeMap: Map<String, Any?>?,
    isDarkTheme: Boolean
): SpanStyle? {
    // A null node means no style at all. Any non-null node produces a SpanStyle, even one with no
    // fields set.
    if (nodeMap == null) return null

    val colorKey = "color"
    // An error from the lookup is logged with the key and becomes null. The takeIf that follows
    // also yields null for an absent key, so an absent key and an explicit null are treated the
    // same.
    val rawColor = runCatching { nodeMap[colorKey] }.getOrElse { e ->
        println("Error: ${e.message} - $colorKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(colorKey) }

    // As in readValue, only a value wrapped in braces is a reference. It is looked up in this
    // node's own "variables", not in an outer map.
    val color = if (rawColor is String && rawColor.startsWith("{") && rawColor.endsWith("}")) {
        val variableName = rawColor.substring(1, rawColor.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            // A name containing "#" goes to resolveNestedVariable. Like plain names, it falls back
            // to an empty map when the node has no "variables" map.
            val variables = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        // The subject is String::class, which equals none of the numeric arms, so the else arm
        // decides. A number stored as a color therefore gives null.
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        // The color string passes through withVariables with the gradient flag false, since
        // "color" does not start with "gradient".
        temp?.let { withVariables(it, nodeMap, colorKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawColor is Number) rawColor.toFloat() as String else rawColor as? String
            Double::class -> if (rawColor is Number) rawColor.toDouble() as String else rawColor as? String
            Int::class -> if (rawColor is Number) rawColor.toInt() as String else rawColor as? String
            Long::class -> if (rawColor is Number) rawColor.toLong() as String else rawColor as? String
            else -> rawColor as? String
        }
        temp?.let { withVariables(it, nodeMap, colorKey.startsWith("gradient")) }
    }

    val fontSizeKey = "fontSize"
    val rawFontSize = runCatching { nodeMap[fontSizeKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontSizeKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontSizeKey) }

    val fontSize = if (rawFontSize is String && rawFontSize.startsWith("{") && rawFontSize.endsWith("}")) {
        val variableName = rawFontSize.substring(1, rawFontSize.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        // Here the subject is Float::class, so the first arm decides. Any Number becomes a Float,
        // so 12 gives 12f, while a string such as "12" gives null.
        val temp: Float? = when (Float::class) {
            Float::class -> (variableValue as? Number)?.toFloat() ?: (variableValue as? Float)
            Double::class -> if (variableValue is Number) variableValue.toDouble() as Float else variableValue as? Float
            Int::class -> if (variableValue is Number) variableValue.toInt() as Float else variableValue as? Float
            Long::class -> if (variableValue is Number) variableValue.toLong() as Float else variableValue as? Float
            else -> variableValue as? Float
        }
        temp?.let { withVariables(it, nodeMap, fontSizeKey.startsWith("gradient")) }
    } else {
        val temp: Float? = when (Float::class) {
            Float::class -> (rawFontSize as? Number)?.toFloat() ?: (rawFontSize as? Float)
            Double::class -> if (rawFontSize is Number) rawFontSize.toDouble() as Float else rawFontSize as? Float
            Int::class -> if (rawFontSize is Number) rawFontSize.toInt() as Float else rawFontSize as? Float
            Long::class -> if (rawFontSize is Number) rawFontSize.toLong() as Float else rawFontSize as? Float
            else -> rawFontSize as? Float
        }
        temp?.let { withVariables(it, nodeMap, fontSizeKey.startsWith("gradient")) }
    }

    val fontWeightKey = "fontWeight"
    val rawFontWeight = runCatching { nodeMap[fontWeightKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontWeightKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontWeightKey) }

    // fontWeight follows the String path, so it must be a string such as "700" or "Bold"; an
    // integer 700 yields null.
    val fontWeight = if (rawFontWeight is String && rawFontWeight.startsWith("{") && rawFontWeight.endsWith("}")) {
        val variableName = rawFontWeight.substring(1, rawFontWeight.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, fontWeightKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawFontWeight is Number) rawFontWeight.toFloat() as String else rawFontWeight as? String
            Double::class -> if (rawFontWeight is Number) rawFontWeight.toDouble() as String else rawFontWeight as? String
            Int::class -> if (rawFontWeight is Number) rawFontWeight.toInt() as String else rawFontWeight as? String
            Long::class -> if (rawFontWeight is Number) rawFontWeight.toLong() as String else rawFontWeight as? String
            else -> rawFontWeight as? String
        }
        temp?.let { withVariables(it, nodeMap, fontWeightKey.startsWith("gradient")) }
    }

    val fontStyleKey = "fontStyle"
    val rawFontStyle = runCatching { nodeMap[fontStyleKey] }.getOrElse { e ->
        println("Error: ${e.message} - $fontStyleKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(fontStyleKey) }

    val fontStyle = if (rawFontStyle is String && rawFontStyle.startsWith("{") && rawFontStyle.endsWith("}")) {
        val variableName = rawFontStyle.substring(1, rawFontStyle.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, fontStyleKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawFontStyle is Number) rawFontStyle.toFloat() as String else rawFontStyle as? String
            Double::class -> if (rawFontStyle is Number) rawFontStyle.toDouble() as String else rawFontStyle as? String
            Int::class -> if (rawFontStyle is Number) rawFontStyle.toInt() as String else rawFontStyle as? String
            Long::class -> if (rawFontStyle is Number) rawFontStyle.toLong() as String else rawFontStyle as? String
            else -> rawFontStyle as? String
        }
        temp?.let { withVariables(it, nodeMap, fontStyleKey.startsWith("gradient")) }
    }

    val textDecorationKey = "textDecoration"
    val rawTextDecoration = runCatching { nodeMap[textDecorationKey] }.getOrElse { e ->
        println("Error: ${e.message} - $textDecorationKey")
        null
    }.takeIf { it != null || nodeMap.containsKey(textDecorationKey) }

    val textDecoration = if (rawTextDecoration is String && rawTextDecoration.startsWith("{") && rawTextDecoration.endsWith("}")) {
        val variableName = rawTextDecoration.substring(1, rawTextDecoration.lastIndex)
        val variableValue = if (variableName.contains("#")) {
            val variables = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            resolveNestedVariable(variables, variableName)
        } else {
            val variablesMap = nodeMap["variables"] as? Map<String, Any?> ?: emptyMap()
            getVariable(variablesMap, variableName)
        }
        val temp: String? = when (String::class) {
            Float::class -> if (variableValue is Number) variableValue.toFloat() as String else variableValue as? String
            Double::class -> if (variableValue is Number) variableValue.toDouble() as String else variableValue as? String
            Int::class -> if (variableValue is Number) variableValue.toInt() as String else variableValue as? String
            Long::class -> if (variableValue is Number) variableValue.toLong() as String else variableValue as? String
            else -> variableValue as? String
        }
        temp?.let { withVariables(it, nodeMap, textDecorationKey.startsWith("gradient")) }
    } else {
        val temp: String? = when (String::class) {
            Float::class -> if (rawTextDecoration is Number) rawTextDecoration.toFloat() as String else rawTextDecoration as? String
            Double::class -> if (rawTextDecoration is Number) rawTextDecoration.toDouble() as String else rawTextDecoration as? String
            Int::class -> if (rawTextDecoration is Number) rawTextDecoration.toInt() as String else rawTextDecoration as? String
            Long::class -> if (rawTextDecoration is Number) rawTextDecoration.toLong() as String else rawTextDecoration as? String
            else -> rawTextDecoration as? String
        }
        temp?.let { withVariables(it, nodeMap, textDecorationKey.startsWith("gradient")) }
    }

    // Missing or unrecognised fields become Color.Unspecified, TextUnit.Unspecified or null. These
    // leave the surrounding text's values in place where the span is applied.
    return SpanStyle(
        color = color?.let { resolveColor(it, isDarkTheme) } ?: Color.Unspecified,
        fontSize = fontSize?.sp ?: TextUnit.Unspecified,
        fontWeight = parseFontWeight(fontWeight),
        fontStyle = parseFontStyle(fontStyle),
        textDecoration = parseTextDecoration(textDecoration)
    )
}

/**
 * Matching is exact and case-sensitive. "700" and "W700" both give W700, and "Bold" gives Bold,
 * while "bold" gives null. A null result lets merges keep the inherited weight.
 */
private fun parseFontWeight(fontWeight: String?): FontWeight? {
    return when (fontWeight) {
        null -> null
        "100", "W100" -> FontWeight.W100
        "200", "W200" -> FontWeight.W200
        "300", "W300" -> FontWeight.W300
        "400", "W400" -> FontWeight.W400
        "Normal" -> FontWeight.Normal
        "500", "W500" -> FontWeight.W500
        "600", "W600" -> FontWeight.W600
        "700", "W700" -> FontWeight.W700
        "Bold" -> FontWeight.Bold
        "800", "W800" -> FontWeight.W800
        "900", "W900" -> FontWeight.W900
        "Thin" -> FontWeight.Thin
        "ExtraLight" -> FontWeight.ExtraLight
        "Light" -> FontWeight.Light
        "Medium" -> FontWeight.Medium
        "SemiBold" -> FontWeight.SemiBold
        "ExtraBold" -> FontWeight.ExtraBold
        "Black" -> FontWeight.Black
        else -> null
    }
}

/**
 * Only the exact strings "Italic" and "Normal" are recognised; any other value, including null,
 * gives null.
 */
private fun parseFontStyle(fontStyle: String?): FontStyle? {
    return when (fontStyle) {
        "Italic" -> FontStyle.Italic
        "Normal" -> FontStyle.Normal
        else -> null
    }
}

// Parses text with "@N{text}" templates, where N is the 1-based index of an item
// that supplies a link ("url") or a style ("text") for the enclosed text.
@OptIn(ExperimentalTextApi::class)
private fun parseTemplatedAnnotatedString(
    content: String,
    items: List<Map<String, Any>>,
    isDarkTheme: Boolean
): AnnotatedString {
    // The builder collects plain text and spans in output order; the span ranges come from the
    // push and pop calls around appended text.
    val builder = AnnotatedString.Builder()
    // A marker is "@", then one or more digits, then braces holding at least one character other
    // than "}". So "@1{}" stays plain text, and the enclosed text ends at the first "}".
    val regex = Regex("@(\\d+)\\{([^}]+)\\}")
    val matches = regex.findAll(content).toList()

    // lastEnd is the index just past the previous marker. The text from there to the next marker's
    // start is copied unchanged.
    var lastEnd = 0
    for (match in matches) {
        // append plain text before the match
        val plainText = content.substring(lastEnd, match.range.first)
        builder.append(plainText)

        // groupValues[1] holds the digits and groupValues[2] the enclosed text, which is what
        // appears in the output when the item is found or missing.
        val indexStr = match.groupValues[1]
        val textToReplace = match.groupValues[2]
        // The 1-based marker number becomes a list index. "@1" gives 0, while "@0" or digits too
        // large for Int give -1, which is never a valid index. For example, "@3{x}" with two items
        // appends just "x".
        val index = indexStr.toIntOrNull()?.takeIf { it >= 1 }?.minus(1) ?: -1

        // An item that yields neither a url map nor a text map matches neither branch below, so
        // its enclosed text is not appended.
        if (index in items.indices) {
            val item = items[index]
            // Both fallbacks are empty maps, so a missing "variables" entry behaves the same for
            // plain names and names containing "#".
            val defaultVariables = emptyMap<String, Any>()

            // Wraps a lookup so that an exception is logged with the given key and turns into null
            // instead of ending the parse.
            fun safeGet(key: String, block: () -> Any?): Any? {
                return runCatching { block() }
                    .onFailure { println("Error: ${it.message} - $key") }
                    .getOrNull()
            }

            // safely resolve url
            val urlObj = safeGet("url") {
                item["url"]
            }.let {
                val v = runCatching { it as? String }
                    .getOrNull()

                // A "{name}" value is resolved in the item's own "variables". The map cast that
                // follows keeps only a map, so "url" must be a map, or a reference to one, holding
                // "value" and optionally "style".
                if (v != null && v.startsWith("{") && v.endsWith("}")) {
                    val variableName = v.substring(1, v.length - 1)
                    if (variableName.contains("#")) {
                        resolveNestedVariable(item["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
                    } else {
                        getVariable(item["variables"] as? Map<String, Any?> ?: defaultVariables, variableName)
                    }
                } else {
                    it
                }
            } as? Map<String, Any>

            // The gradient flag passed here is false, since "url" does not start with "gradient";
            // the item is the context.
            val urlMap = urlObj?.let {
                withVariables(it, item, "url".startsWith("gradient"))
            }

            // safely resolve text
            val textObj = safeGet("text") {
                item["text"]
            }.let {
                val v = runCatching { it as? String }
                    .getOrNull()

                if (v != null && v.startsWith("{") && v.endsWith("}")) {
                    val variableName = v.substring(1, v.length - 1)
                    if (variableName.contains("#")) {
                        resolveNestedVariable(item["variables"] as? Map<String, Any?> ?: emptyMap(), variableName)
                    } else {
                        getVariable(
                            item["variables"] as? Map<String, Any?> ?: defaultVariables,
                            variableName
                        )
                    }
                } else {
                    it
                }
            } as? Map<String, Any>

            val textMap = textObj?.let {
                withVariables(it, item, "text".startsWith("gradient"))
            }

            // A link takes precedence: when an item has both "url" and "text", only the url map is
            // used.
            if (urlMap != null) {
                // handle link case using urlMap
                val value = safeGet("value") {
                    urlMap["value"]
                }.let {
                    val v = runCatching { it as? String }
                        .getOrNull()

                    if (v != null && v.startsWith("{") && v.endsWith("}")) {
                        val variableName = v.substring(1, v.length - 1)
                        if (variableName.contains("#")) {
                            resolveNestedVariable(
                                urlMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                                variableName
                            )
                        } else {
                            getVariable(
                                urlMap["variables"] as? Map<String, Any?> ?: defaultVariables,
                                variableName
                            )
                        }
                    } else {
                        it
                    }
                } as? String

                // The link target is urlMap's "value" after reference resolution and
                // withVariables. A reference that resolves to a non-string gives no value.
                val url = value?.let {
                    withVariables(it, urlMap, "value".startsWith("gradient"))
                }

                val style = safeGet("style") {
                    urlMap["style"]
                }.let {
                    val v = runCatching { it as? String }
                        .getOrNull()

                    if (v != null && v.startsWith("{") && v.endsWith("}")) {
                        val variableName = v.substring(1, v.length - 1)
                        if (variableName.contains("#")) {
                            resolveNestedVariable(
                                urlMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                                variableName
                            )
                        } else {
                            getVariable(
                                urlMap["variables"] as? Map<String, Any?> ?: defaultVariables,
                                variableName
                            )
                        }
                    } else {
                        it
                    }
                } as? Map<String, Any>

                // The link style comes from urlMap's "style" map. It is resolved against urlMap's
                // own variables, one level below the item.
                val linkStyle = extractSpanStyle(
                    style?.let {
                        withVariables(
                            it,
                            urlMap,
                            "style".startsWith("gradient")
                        )
                    }, isDarkTheme
                )

                // pushLink returns the index of the open annotation. Popping that index in finally
                // closes the link around exactly the enclosed text, and it keeps the builder's
                // stack balanced if append throws.
                val link = builder.pushLink(
                        LinkAnnotation.Url(
                            url ?: "",
                            TextLinkStyles(linkStyle ?: SpanStyle())
                        )
                    )
                try {
                    builder.append(textToReplace)
                } finally {
                    builder.pop(link)
                }
            } else if (textMap != null) {
                // For a text item, its "style" map is read the same way as a link style, from
                // textMap and its own variables.
                val s = safeGet("style") {
                    textMap["style"]
                }.let {
                    val v = runCatching { it as? String }
                        .getOrNull()

                    if (v != null && v.startsWith("{") && v.endsWith("}")) {
                        val variableName = v.substring(1, v.length - 1)
                        if (variableName.contains("#")) {
                            resolveNestedVariable(
                                textMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                                variableName
                            )
                        } else {
                            getVariable(
                                textMap["variables"] as? Map<String, Any?> ?: defaultVariables,
                                variableName
                            )
                        }
                    } else {
                        it
                    }
                } as? Map<String, Any>

                val spanStyle = extractSpanStyle(
                    s?.let {
                        withVariables(
                            it,
                            textMap,
                            "style".startsWith("gradient")
                        )
                    }, isDarkTheme
                )

                // extractSpanStyle returns null only when it gets a null map, so text with no
                // style map is appended unstyled.
                if (spanStyle != null) {
                    val span = builder.pushStyle(spanStyle)
                    try {
                        builder.append(textToReplace)
                    } finally {
                        builder.pop(span)
                    }
                } else {
                    builder.append(textToReplace)
                }
            }
        } else {
            // if index out of bound, just append the enclosed text
            builder.append(textToReplace)
        }

        // range.last is inclusive. In "ab@1{cd}e" the marker spans indices 2 to 7, so lastEnd
        // becomes 8 and the trailing "e" is appended after the loop.
        lastEnd = match.range.last + 1
    }

    // append any remaining plain text after the last match
    if (lastEnd < content.length) {
        // Copies any text after the last marker. With no markers at all, lastEnd is still 0 and
        // the whole content is copied.
        builder.append(content.substring(lastEnd))
    }

    // The result holds all appended text together with the link and style ranges recorded while
    // building.
    return builder.toAnnotatedString()
}

/**
 * Start and End follow the text direction, while Left and Right are fixed sides. Matching is
 * case-sensitive, and unknown names give null.
 */
private fun parseTextAlign(textAlign: String?): TextAlign? {
    return when (textAlign) {
        "Start" -> TextAlign.Start
        "End" -> TextAlign.End
        "Center" -> TextAlign.Center
        "Justify" -> TextAlign.Justify
        "Left" -> TextAlign.Left
        "Right" -> TextAlign.Right
        else -> null
    }
}

/**
 * Only one decoration per value is recognised. Unknown or combined names give null, which leaves
 * the inherited decoration in place.
 */
private fun parseTextDecoration(textDecoration: String?): TextDecoration? {
    return when (textDecoration) {
        "None" -> TextDecoration.None
        "Underline" -> TextDecoration.Underline
        "LineThrough" -> TextDecoration.LineThrough
        else -> null
    }
}
