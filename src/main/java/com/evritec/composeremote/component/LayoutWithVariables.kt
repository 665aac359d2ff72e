package com.evritec.composeremote.component

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

// A layout as served: {"layout": {node}, "variables": {...}, "themes": {...}}.
@Serializable
data class LayoutWithVariables(
    val layout: Map<String, @Contextual Any?> = emptyMap(),
    val variables: Map<String, @Contextual Any?> = emptyMap(),
    val themes: Map<String, @Contextual Any?> = emptyMap(),
)
