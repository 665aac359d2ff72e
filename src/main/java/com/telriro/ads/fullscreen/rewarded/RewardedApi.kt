/*
 * Contract for showing a rewarded ad with a callback that can receive rewards.
 */
package com.telriro.ads.fullscreen.rewarded

import android.app.Activity

interface RewardedApi {
    fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback)
}
