/*
 * Chooses which price to show for each kind of offer and builds the per-period text from string
 * resources.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.billing.Offer

class PriceFormatter(private val context: Context) {

    enum class PriceFormat {
        LONG
    }

    /**
     * A subscription shows its price per period, e.g. "$2.99 / month"; a one-time product its price;
     * an offer that failed to load gives an empty text.
     */
    fun formatOfferPrice(offer: Offer, format: PriceFormat): String = when (offer) {
        is Offer.Debug -> offer.price
        is Offer.Failure -> ""
        is Offer.Real -> offer.productDetails.subscriptionOfferDetails?.lastOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()
            ?.let { context.getString(R.string.ph_price_per_period, it.formattedPrice, formatPeriod(it.billingPeriod)) }
            ?: offer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
    }

    /**
     * Reads an ISO 8601 period such as "P1M" or "P1Y".
     */
    private fun formatPeriod(period: String) = when (period.lastOrNull()) {
        'W' -> context.getString(R.string.ph_period_week)
        'M' -> context.getString(R.string.ph_period_month)
        'Y' -> context.getString(R.string.ph_period_year)
        else -> period
    }
}
