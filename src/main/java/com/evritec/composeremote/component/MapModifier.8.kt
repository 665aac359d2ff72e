package com.evritec.composeremote.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import com.evritec.composeremote.utils.getVariable

// Holds the RowScope or ColumnScope of the enclosing container, if any.
val LocalContainerScope = compositionLocalOf<Any?> {
    null
}

/**
 * Reads a weight from "modifier" (or the top-level map) and applies it only when the composable
 * sits inside a Row or Column.
 */
@Composable
fun Modifier.weightMap(map: Map<String, Any?>): Modifier {
    val flagKey = runCatching { map["modifier"] }
        .onFailure { println("Error: ${it.message} - modifier") }
        .getOrNull()
        .run {
            if (this == null) {
                // An absent key and an explicit null both give null.
                if (!map.containsKey("modifier")) return@run null
                return@run null
            } else this
        }

    // A "{name}" value is resolved from the variables map; "#" marks a nested reference.
    val flagMod = if (flagKey is String && flagKey.startsWith("{") && flagKey.endsWith("}")) {
        // "{w}" becomes "w".
        val keyVar = flagKey.substring(1, flagKey.length - 1)
        val resVal = if (keyVar.contains("#")) {
            (map["variables"] as Map<String, Any?>).resolveNestedVariable(keyVar)
        } else {
            getVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), keyVar)
        }
        // Map::class matches none of the number branches, so only the else branch runs, and a
        // non-map value becomes null.
        when (Map::class) {
            Float::class -> if (resVal is Number) resVal.toFloat() as Map<String, Any?> else resVal as? Map<String, Any?>
            Double::class -> if (resVal is Number) resVal.toDouble() as Map<String, Any?> else resVal as? Map<String, Any?>
            Int::class -> if (resVal is Number) resVal.toInt() as Map<String, Any?> else resVal as? Map<String, Any?>
            Long::class -> if (resVal is Number) resVal.toLong() as Map<String, Any?> else resVal as? Map<String, Any?>
            else -> resVal as? Map<String, Any?>
        }
    } else {
        when (Map::class) {
            Float::class -> if (flagKey is Number) flagKey.toFloat() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Double::class -> if (flagKey is Number) flagKey.toDouble() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Int::class -> if (flagKey is Number) flagKey.toInt() as Map<String, Any?> else flagKey as? Map<String, Any?>
            Long::class -> if (flagKey is Number) flagKey.toLong() as Map<String, Any?> else flagKey as? Map<String, Any?>
            else -> flagKey as? Map<String, Any?>
        }
    }

    // Without a usable "modifier" map, "weight" is read from the top-level map. The flag is always
    // false because "modifier" does not start with "gradient".
    val safeDict = (flagMod?.let { withVariables(it, map, "modifier".startsWith("gradient")) } as Map<String, Any?>?) ?: map

    val weightKey = runCatching { safeDict["weight"] }
        .onFailure { println("Error: ${it.message} - weight") }
        .getOrNull()
        .run {
            if (this == null) {
                if (!safeDict.containsKey("weight")) return@run null
                return@run null
            } else this
        }

    val weightFlag = if (weightKey is String && weightKey.startsWith("{") && weightKey.endsWith("}")) {
        val wkeyVar = weightKey.substring(1, weightKey.length - 1)
        val wresVal = if (wkeyVar.contains("#")) {
            (safeDict["variables"] as Map<String, Any?>).resolveNestedVariable(wkeyVar)
        } else {
            getVariable(safeDict["variables"] as? Map<String, Any?> ?: emptyMap(), wkeyVar)
        }
        // Float::class always takes the first branch: any Number is converted with toFloat, for
        // example an Int 2 becomes 2.0f. Anything else must already be a Float or it becomes null.
        when (Float::class) {
            Float::class -> if (wresVal is Number) wresVal.toFloat() as Float else wresVal as? Float
            Double::class -> if (wresVal is Number) wresVal.toDouble() as Float else wresVal as? Float
            Int::class -> if (wresVal is Number) wresVal.toInt() as Float else wresVal as? Float
            Long::class -> if (wresVal is Number) wresVal.toLong() as Float else wresVal as? Float
            else -> wresVal as? Float
        }
    } else {
        when (Float::class) {
            Float::class -> if (weightKey is Number) weightKey.toFloat() as Float else weightKey as? Float
            Double::class -> if (weightKey is Number) weightKey.toDouble() as Float else weightKey as? Float
            Int::class -> if (weightKey is Number) weightKey.toInt() as Float else weightKey as? Float
            Long::class -> if (weightKey is Number) weightKey.toLong() as Float else weightKey as? Float
            else -> weightKey as? Float
        }
    }

    // The flag is always false because "weight" does not start with "gradient".
    val weightMod = weightFlag?.let { withVariables(it, safeDict, "weight".startsWith("gradient")) } as Float?
    // Weight only applies inside a Row or Column container.
    val modWeightApply = if (weightMod == null) null else {
        when (val scopeContainer = LocalContainerScope.current) {
            is RowScope -> with(scopeContainer) { Modifier.weight(weightMod) }
            is ColumnScope -> with(scopeContainer) { Modifier.weight(weightMod) }
            else -> null
        }
    }

    // With no weight, then(Modifier) leaves this modifier unchanged.
    return then(modWeightApply ?: Modifier)
}
