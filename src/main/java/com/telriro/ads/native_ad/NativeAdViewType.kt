/*
 * Sizes of the built-in native ad layout, used when no custom binder is given.
 */
package com.telriro.ads.native_ad

enum class NativeAdViewType { SMALL, MEDIUM }
