/*
 * Adapts a Measurer into a placement function that places the given placeables by calling
 * performLayout with the scope.
 */
package com.evritec.composeremote.component.features

import androidx.compose.ui.layout.Placeable
import tech.annexflow.constraintlayout.compose.Measurer

class MeasurerPlacement(
    private val measurer: Measurer,
    private val list: List<@JvmSuppressWildcards Placeable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(p1: Placeable.PlacementScope) {
        this.measurer.performLayout(p1, list)
    }
}
