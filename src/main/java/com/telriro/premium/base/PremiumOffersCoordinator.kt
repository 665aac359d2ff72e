/*
 * Turns fetched billing offers into the paywall's button text and price strings, and picks which
 * product ids to fetch. Both paths follow one ordering rule. When a one-time offer is available
 * and the start-like-a-pro flow is off, getSkuListToFetch asks for the one-time product, then its
 * strikethrough product, and createUiState reads index 0 as the sold price and index 1 as the old
 * price. Otherwise only the main product is fetched and priced.
 */
package com.telriro.premium.base

import android.content.Context
import androidx.annotation.StringRes
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.billing.Offer
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.PriceFormatter
import com.telriro.premiumhelper.util.SubscriptionUtils

class PremiumOffersCoordinator(
    private val context: Context,
    private val priceFormatter: PriceFormatter,
    private val configuration: Configuration,
) {

    @StringRes
    fun buildCtaButtonText(offer: Offer): Int {
        // Trial length comes from the product id. A Failure has no id, so it counts as having no
        // trial.
        val trialPeriod = when (offer) {
            is Offer.Debug -> {
                SubscriptionUtils.getFreeTrialPeriod(offer.sku)
            }

            is Offer.Real -> {
                SubscriptionUtils.getFreeTrialPeriod(
                    offer.productDetails.productId
                )
            }

            is Offer.Failure -> {
                SubscriptionUtils.FreeTrialPeriod.NONE
            }
        }

        return when {
            // This branch is checked first, so a Failure (the safe cast yields null) gets the
            // generic trial text, not the no-trial text below.
            offer !is Offer.Debug && (offer as? Offer.Real)?.productDetails == null -> R.string.ph_start_trial_cta
            trialPeriod == SubscriptionUtils.FreeTrialPeriod.NONE -> R.string.ph_start_premium_cta
            // A non-blank start_like_pro_text_trial resource overrides the per-length texts for
            // any offer that has a trial.
            context.getString(R.string.start_like_pro_text_trial)
                .isNotBlank() -> R.string.start_like_pro_text_trial

            // With the config flag on, the CTA names the trial length; for example, SEVEN_DAYS
            // gives ph_start_7_day_trial_cta. With it off, the else branch uses the generic trial
            // text.
            configuration.get(BuildConfig.PH_SHOW_TRIAL_ON_CTA) -> when (trialPeriod) {
                SubscriptionUtils.FreeTrialPeriod.NONE -> R.string.ph_start_premium_cta
                SubscriptionUtils.FreeTrialPeriod.THREE_DAYS -> R.string.ph_start_3_day_trial_cta
                SubscriptionUtils.FreeTrialPeriod.SEVEN_DAYS -> R.string.ph_start_7_day_trial_cta
                SubscriptionUtils.FreeTrialPeriod.THIRTY_DAYS -> R.string.ph_start_30_day_trial_cta
            }

            else -> R.string.ph_start_trial_cta
        }
    }

    fun createUiState(
        offers: List<Offer>,
        isOneTimeOfferAvailable: Boolean,
        isStartLikePro: Boolean
    ): PhPremiumUiSuccess {
        // to handle exclusive logic: either subscription either one time product
        val offer = offers.firstOrNull() ?: throw RuntimeException("Main Offer details not found")
        val ctaButtonTextId = if (isOneTimeOfferAvailable && !isStartLikePro) {
            R.string.ph_get_special_price
        } else {
            buildCtaButtonText(offer)
        }
        // One-time mode shows the store's formatted one-time price, or a Debug offer's raw price.
        // A Real offer without one-time details gives null.
        val text = if (isOneTimeOfferAvailable && !isStartLikePro) {
            when (offer) {
                is Offer.Debug -> {
                    offer.price
                }

                is Offer.Real -> {
                    offer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                }

                is Offer.Failure -> null
            }
        } else {
            priceFormatter.formatOfferPrice(offer, PriceFormatter.PriceFormat.LONG)
        }

        // If the second offer is missing or is a Failure, there is no old price.
        val strikeOffer = offers.getOrNull(1)
        val strikethroughPrice = if (isOneTimeOfferAvailable && !isStartLikePro) {
            when (strikeOffer) {
                is Offer.Debug -> {
                    strikeOffer.price
                }

                is Offer.Real -> {
                    strikeOffer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                }

                else -> null
            }
        } else {
            null
        }

        return PhPremiumUiSuccess(
            isOneTimeOfferAvailable = isOneTimeOfferAvailable,
            isStartLikeAPro = isStartLikePro,
            ctaButtonText = ctaButtonTextId,
            priceText = text,
            oldPriceText = strikethroughPrice,
        )
    }

    fun getSkuListToFetch(
        isOneTimeOfferAvailable: Boolean,
        isStartLikeAPro: Boolean
    ): List<String> {
        // listOfNotNull drops the null slot, so the list holds one key normally and two in
        // one-time mode.
        val skuStatic = listOfNotNull(
            if (isOneTimeOfferAvailable && !isStartLikeAPro) BuildConfig.PH_ONETIME_OFFER_SKU else BuildConfig.PH_MAIN_SKU,
            if (isOneTimeOfferAvailable && !isStartLikeAPro) BuildConfig.PH_ONETIME_OFFER_STRIKETHROUGH_SKU else null
        )
        return skuStatic.map {
            // Each entry is a configuration key, resolved here to the product id that is actually
            // fetched.
            configuration.get(it)
        }
    }
}
