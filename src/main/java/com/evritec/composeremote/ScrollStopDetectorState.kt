/*
 * Immutable snapshot: scrolling flag, live position, last recorded position.
 */
package com.evritec.composeremote

data class ScrollStopDetectorState(
    val isScrolling: Boolean,
    val currentPosition: Int,
    val stoppedPosition: Int
)
