/*
 * Base for network-specific rewarded providers that keeps a granted reward until the ad closes.
 * dispatchClosedReward reports onClosed first, then delivers and clears any stored reward.
 */
package com.telriro.ads.fullscreen.rewarded

import com.telriro.ads.fullscreen.FullscreenAdProvider
import kotlinx.coroutines.CoroutineScope

abstract class RewardedProvider<AdType>(
    phScope: CoroutineScope
) : FullscreenAdProvider<AdType, RewardedAdRequestCallback>(phScope) {

    /**
     * Set by setGrantedReward and cleared after delivery, so a stored reward is delivered only
     * once.
     */
    private var grantedReward: RewardItem? = null

    override val logTag = "[RewardedManager]"

    protected fun dispatchClosedReward(requestCallback: RewardedAdRequestCallback) {
        requestCallback.onClosed()

        grantedReward?.let {
            requestCallback.onRewardGranted(it)
            grantedReward = null
        }
    }

    protected fun setGrantedReward(reward: RewardItem) {
        grantedReward = reward
    }
}
