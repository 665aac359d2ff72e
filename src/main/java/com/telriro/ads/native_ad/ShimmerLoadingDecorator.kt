/*
 * While loading, the ad view is hidden but keeps its place in the layout, and the shimmer view is
 * shown and animated if it is a ShimmerFrameLayout. When loading ends, the shimmer effect is
 * hidden and the base class shows the ad view.
 */
package com.telriro.ads.native_ad

import android.view.View
import com.facebook.shimmer.ShimmerFrameLayout

/**
 * Shows the shimmering wrapper in place of the ad view while loading, then stops the shimmer and
 * reveals the ad view.
 */
class ShimmerLoadingDecorator(view: View, private val shimmerView: View) : SimpleLoadingDecorator(view) {

    override fun onLoadingStarted() {
        // INVISIBLE rather than GONE keeps the ad view's size in the layout.
        view.visibility = View.INVISIBLE
        shimmerView.visibility = View.VISIBLE
        (shimmerView as? ShimmerFrameLayout)?.startShimmer()
    }

    override fun onLoadingFinished() {
        (shimmerView as? ShimmerFrameLayout)?.hideShimmer()
        shimmerView.visibility = View.VISIBLE
        super.onLoadingFinished()
    }
}
