/*
 * Immutable value pairing a reward type label with its granted amount.
 */
package com.telriro.ads.fullscreen.rewarded

data class RewardItem(val rewardType: String, val amount: Int)
