package com.evritec.composeremote.component

import com.evritec.composeremote.utils.getVariable

private val templateRegex = Regex("\\{([^{}]+)\\}")

// Fills the "{name}" and "{a#b}" references inside a string from the context map's "variables";
// unknown names stay as written. A map without "variables" of its own gets the context's, so the
// references in the maps nested in it resolve too. Values of other types are returned unchanged.
@Suppress("UNCHECKED_CAST")
fun <T> withVariables(input: T, contextMap: Map<String, Any?>, shouldLogging: Boolean): T {
    val variables = contextMap["variables"] as? Map<String, Any?> ?: return input
    if (input is Map<*, *> && !input.containsKey("variables")) return (input + ("variables" to variables)) as T
    if (input !is String) return input
    val result = templateRegex.replace(input) { match ->
        val name = match.groupValues[1]
        val value = if (name.contains("#")) resolveNestedVariable(variables, name) else getVariable(variables, name)
        value?.toString() ?: match.value
    }
    if (shouldLogging) println("withVariables: $input -> $result")
    return result as T
}

// Follows a "#"-separated path through nested maps, so "locals#pricing_text" reads
// variables["locals"]["pricing_text"]; a missing step gives null.
fun resolveNestedVariable(variables: Map<String, Any?>, path: String): Any? =
    path.split("#").fold<String, Any?>(variables) { current, key -> (current as? Map<*, *>)?.get(key) }
