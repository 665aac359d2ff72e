/*
 * Fullscreen ad listener whose event hooks default to no-ops, so subclasses override only needed
 * events.
 */
package com.telriro.ads

open class FullscreenAdRequestCallback(
    val ignoreCappingCheck: Boolean = false,
    val showAdDelayMillis: Long = 0L,
) {
    open fun onClick() {}

    open fun onClosed() {}

    open fun onError(error: PhAdError) {}

    open fun onImpression() {}

    open fun onStartShow() {}
}
