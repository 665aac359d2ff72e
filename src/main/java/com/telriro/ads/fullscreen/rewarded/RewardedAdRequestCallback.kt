/*
 * Extends the fullscreen request callback with a reward hook that does nothing unless overridden.
 */
package com.telriro.ads.fullscreen.rewarded

import com.telriro.ads.FullscreenAdRequestCallback

open class RewardedAdRequestCallback : FullscreenAdRequestCallback() {
    open fun onRewardGranted(rewardItem: RewardItem) {
    }
}
