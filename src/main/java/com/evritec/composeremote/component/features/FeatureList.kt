/*
 * Wraps a feature list and is marked @Stable so Compose can skip recomposing when equal instances
 * arrive.
 */
package com.evritec.composeremote.component.features

import androidx.compose.runtime.Stable

@Stable
data class FeatureList(
    val features: List<Feature>
)
