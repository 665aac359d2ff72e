/*
 * Selects what native ad views show while loading: nothing, or a shimmer.
 */
package com.telriro.ads.native_ad

enum class NativeAdLoadingDecorationType { NONE, SHIMMER }
