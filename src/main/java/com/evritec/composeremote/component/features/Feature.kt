/*
 * Immutable value pairing a feature's name and pro flag with an icon URL string.
 */
package com.evritec.composeremote.component.features

data class Feature(
    val name: String,
    val isPro: Boolean,
    val iconUrl: String
)
