/*
 * The four ad formats by which configuration checks, ad unit keys, analytics and error logs are
 * keyed.
 */
package com.telriro.ads

enum class AdType {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    REWARDED,
}
