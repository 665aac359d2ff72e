/*
 * Measures how far a point lies from the centre of a square whose side is twice radius.
 */
package io.github.bellaren.colorpicker.helper

import kotlin.math.hypot

object MathHelper {
    // Distance of (x, y) from the centre of a square of the given half size.
    fun getLength(x: Float, y: Float, radius: Float): Float = hypot(x - radius, y - radius)
}
