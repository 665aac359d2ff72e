/*
 * Base loading hook for an ad view: starting does nothing and finishing makes the view visible.
 * Subclasses override both.
 */
package com.telriro.ads.native_ad

import android.view.View

/**
 * Keeps the ad view hidden while loading and reveals it when loading ends.
 */
open class SimpleLoadingDecorator(val view: View) {

    open fun onLoadingStarted() {}

    open fun onLoadingFinished() {
        view.visibility = View.VISIBLE
    }
}
