package com.evritec.composeremote.component

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.evritec.composeremote.utils.getVariable

// Parses text with "@N{text}" templates, where N is the 1-based index of an item
// that supplies a link ("url") or a style ("text") for the enclosed text.
@OptIn(ExperimentalTextApi::class)
private fun parseTemplatedAnnotatedString(
    content: String,
    items: List<Map<String, Any>>,
    isDarkTheme: Boolean
): AnnotatedString {
    val builder = AnnotatedString.Builder()
    // Matches "@N{text}" where N is digits and the enclosed text is non-empty and cannot contain
    // "}". The first "}" ends the match, so braces cannot nest.
    val regex = Regex("@(\\d+)\\{([^}]+)\\}")
    val matches = regex.findAll(content).toList()

    var lastEnd = 0
    for (match in matches) {
        // append plain text before the match
        val plainText = content.substring(lastEnd, match.range.first)
        builder.append(plainText)

        val indexStr = match.groupValues[1]
        val textToReplace = match.groupValues[2]
        // "@2{x}" gives index 1. "@0{x}", or a number too large for Int, gives -1, so the enclosed
        // text is appended without a link or style.
        val index = indexStr.toIntOrNull()?.takeIf { it >= 1 }?.minus(1) ?: -1

        if (index in items.indices) {
            val item = items[index]
            val defaultVariables = emptyMap<String, Any>()

            // An exception thrown while reading a value is logged with its key and becomes null.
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

                // A string of the form "{name}" refers to an entry in the item's "variables" map,
                // and a name containing "#" goes through nested resolution. Any other value is
                // kept as it is.
                if (v != null && v.startsWith("{") && v.endsWith("}")) {
                    val variableName = v.substring(1, v.length - 1)
                    if (variableName.contains("#")) {
                        resolveNestedVariable(item["variables"] as Map<String, Any?>, variableName)
                    } else {
                        getVariable(item["variables"] as? Map<String, Any?> ?: defaultVariables, variableName)
                    }
                } else {
                    it
                }
            } as? Map<String, Any>

            val urlMap = urlObj?.let {
                // The literal never starts with "gradient", so this flag is always false. The same
                // holds for the calls below.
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
                        resolveNestedVariable(item["variables"] as Map<String, Any?>, variableName)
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

            // A "url" entry takes precedence. When it resolves to a map, the same item's "text"
            // style is not applied.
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
                                urlMap["variables"] as Map<String, Any?>,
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
                                urlMap["variables"] as Map<String, Any?>,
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

                val linkStyle = extractSpanStyle(
                    style?.let {
                        withVariables(
                            it,
                            urlMap,
                            "style".startsWith("gradient")
                        )
                    }, isDarkTheme
                )

                // A missing or unresolvable "value" still produces a link, with an empty URL.
                val link = builder.pushLink(
                        LinkAnnotation.Url(
                            url ?: "",
                            TextLinkStyles(linkStyle ?: SpanStyle())
                        )
                    )
                // Popping in finally keeps push and pop paired, so later text does not inherit the
                // link.
                try {
                    builder.append(textToReplace)
                } finally {
                    builder.pop(link)
                }
            } else if (textMap != null) {
                val s = safeGet("style") {
                    textMap["style"]
                }.let {
                    val v = runCatching { it as? String }
                        .getOrNull()

                    if (v != null && v.startsWith("{") && v.endsWith("}")) {
                        val variableName = v.substring(1, v.length - 1)
                        if (variableName.contains("#")) {
                            resolveNestedVariable(
                                textMap["variables"] as Map<String, Any?>,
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

                // When no style resolves, the enclosed text is appended without a span.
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

        // IntRange.last is inclusive, so the next plain segment starts one past it. For example, a
        // match over 3..8 moves lastEnd to 9.
        lastEnd = match.range.last + 1
    }

    // append any remaining plain text after the last match
    if (lastEnd < content.length) {
        builder.append(content.substring(lastEnd))
    }

    return builder.toAnnotatedString()
}

/**
 * Matching is exact and case-sensitive. Null or an unknown name yields null.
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
 * Matching is exact and case-sensitive. Null or an unknown name yields null.
 */
private fun parseTextDecoration(textDecoration: String?): TextDecoration? {
    return when (textDecoration) {
        "None" -> TextDecoration.None
        "Underline" -> TextDecoration.Underline
        "LineThrough" -> TextDecoration.LineThrough
        else -> null
    }
}
