package com.evritec.composeremote.catalogue.controls

// One colour stop of a linear gradient: a hex colour at a position from 0 to 1.
data class GradientStop(val color: String, val position: Float)
