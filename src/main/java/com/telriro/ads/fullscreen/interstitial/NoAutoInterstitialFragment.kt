package com.telriro.ads.fullscreen.interstitial

/**
 * Marks a fragment that must not bring an automatic interstitial with it.
 */
interface NoAutoInterstitialFragment
