/*
 * Keeps named values in a state flow holding an immutable map, and supplies a fresh instance to
 * composition by default. Every update builds a new map and assigns it, rather than mutating the
 * current one.
 */
package com.evritec.composeremote

import androidx.compose.runtime.compositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow

class BindsValue {
    private val valueStates = MutableStateFlow<Map<String, Any>>(emptyMap())

    // Replaces every {key} placeholder in rawKey with the matching value from states.
    private fun get(rawKey: String?, states: Map<String, Any>): Any? {
        if (rawKey == null) {
            return null
        }
        val regex = "\\{(.*?)\\}".toRegex()
        return regex.replace(rawKey) { matchResult ->
            val key = matchResult.groupValues[1]
            // A key with no stored value keeps its placeholder, braces included; values are
            // inserted as strings.
            states[key]?.toString() ?: matchResult.value
        }
    }

    operator fun plus(other: BindsValue): BindsValue {
        // On duplicate keys the other instance's values win, and this instance is changed and
        // returned.
        valueStates.value = (valueStates.value.toMutableMap() + other.valueStates.value)
        return this
    }

    fun setValue(key: String, value: Any) {
        val oldValue = valueStates.value.toMutableMap()
        oldValue[key] = value
        valueStates.value = oldValue
    }
}

val LocalBindsValue = compositionLocalOf { BindsValue() }
