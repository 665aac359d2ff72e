package com.evritec.composeremote

data class LazyScrollStopDetectorState(
    val isScrolling: Boolean,
    val currentScrollIndex: Int,
    val currentScrollOffset: Int,
    val stoppedScrollIndex: Int,
    val stoppedScrollOffset: Int
)
