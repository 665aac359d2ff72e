/*
 * Narrows the fullscreen base class to interstitials. AdType here is the SDK's ad object type, not
 * the AdType enum; both providers log under one tag.
 */
package com.telriro.ads.fullscreen.interstitial

import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.fullscreen.FullscreenAdProvider
import kotlinx.coroutines.CoroutineScope

abstract class InterstitialProvider<AdType>(
    phScope: CoroutineScope
) : FullscreenAdProvider<AdType, FullscreenAdRequestCallback>(phScope) {

    override val logTag = "[InterstitialManager]"
}
