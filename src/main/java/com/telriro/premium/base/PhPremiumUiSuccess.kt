/*
 * Immutable paywall content: mode flags, a CTA string resource, and optional current and old price
 * texts.
 */
package com.telriro.premium.base

import androidx.annotation.StringRes

data class PhPremiumUiSuccess(
    val isOneTimeOfferAvailable: Boolean,
    val isStartLikeAPro: Boolean,
    @param:StringRes val ctaButtonText: Int,
    val priceText: String?,
    val oldPriceText: String?,
)
