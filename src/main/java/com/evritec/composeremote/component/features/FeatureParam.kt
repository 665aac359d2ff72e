/*
 * Wraps a string-to-string map and is marked @Stable so Compose can skip recomposing for equal
 * maps.
 */
package com.evritec.composeremote.component.features

import androidx.compose.runtime.Stable

@Stable
data class FeatureParam(
    val map: Map<String, String>
)
