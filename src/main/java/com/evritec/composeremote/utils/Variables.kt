package com.evritec.composeremote.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

// Every component map gets this map added, so its "variables" entry holds the layout's variables.
val LocalVariables = compositionLocalOf<Map<String, Any?>> { emptyMap() }

object LayoutVariables {
    @Composable
    fun setVariables(variables: Map<String, Any?>, content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalVariables provides mapOf("variables" to variables), content = content)
    }
}

// Looks up a "{name}" reference; an unknown name gives null.
fun getVariable(variables: Map<out Any?, Any?>, key: String): Any? = variables[key]

fun <K, V> MutableMap<K, V>.putMapValue(pair: Pair<K, V>) {
    put(pair.first, pair.second)
}
