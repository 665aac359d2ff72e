/*
 * Wraps one PhBannerAdView in a shimmer layout and drives the shimmer from the banner's children.
 * An added child hides the shimmer, and any removed child sets the whole view to GONE; nothing
 * here makes it visible again. The banner fills the width and takes only the height its content
 * needs.
 */
package com.telriro.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.facebook.shimmer.ShimmerFrameLayout
import com.telriro.ads.PhBannerAdView

/**
 * A PhBannerAdView that shimmers until its banner arrives, and goes away when the banner is
 * removed (for example after a purchase).
 */
class PhShimmerBannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ShimmerFrameLayout(context, attrs, defStyle) {

    init {
        val bannerView = PhBannerAdView(context)
        bannerView.setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                hideShimmer()
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                visibility = View.GONE
            }
        })
        addView(bannerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
