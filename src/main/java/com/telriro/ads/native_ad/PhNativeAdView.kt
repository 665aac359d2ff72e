package com.telriro.ads.native_ad

import android.view.View

/**
 * The root view to add to the screen, the binder that names its asset views, and the decorator
 * that shows it while loading.
 */
class PhNativeAdView(
    val view: View,
    val viewBinder: PhNativeAdViewBinder,
    val loadingDecorator: SimpleLoadingDecorator? = null,
) {
    /**
     * The ad's own view: the root itself, or the view a loading decoration wraps.
     */
    val sourceView: View
        get() = loadingDecorator?.view ?: view
}
