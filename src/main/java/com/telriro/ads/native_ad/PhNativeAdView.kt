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
)
