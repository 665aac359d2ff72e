/*
 * Reports ad revenue and purchase revenue to the Singular SDK. The constructor starts SDK
 * initialization on the given coroutine scope, using the app instance id as the custom user id,
 * and returns before that work finishes. As a result, the revenue methods can be called before
 * initialization completes or after it has failed. onPaidAdImpression converts PaidImpressionData
 * into SingularAdData, and onPurchaseSuccess takes the price and currency from the Play Billing
 * product details.
 */
package com.telriro.analytics

import android.app.Application
import com.android.billingclient.api.BillingClient.ProductType
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import com.singular.sdk.SingularConfig
import com.telriro.ads.PaidImpressionData
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.billing.ActivePurchase
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.AppInstanceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

class SingularManager(
    application: Application,
    scope: CoroutineScope,
    appInstanceId: AppInstanceId
) {
    init {
        // Any exception from fetching the id or initializing is caught and only logged, so a
        // failure leaves the SDK uninitialized with no retry.
        scope.launch {
            try {
                Timber.d("[SingularManager] Starting to fetch userId")
                val userId = appInstanceId.get()
                Timber.d("[SingularManager] userId fetched, value=$userId")

                val config = SingularConfig(
                    application.getString(R.string.ph_singular_api_key),
                    application.getString(R.string.ph_singular_secret_key)
                ).withCustomUserId(userId)

                Singular.init(application, config)
                Timber.d("[SingularManager] SDK initialized successfully")
            } catch (e: Exception) {
                Timber.d("[SingularManager] SDK initialization failed:" + e.message)
            }
        }
    }

    fun onPaidAdImpression(paidImpressionData: PaidImpressionData) {
        // Zero or negative revenue is never reported.
        if (paidImpressionData.revenue <= 0) {
            Timber.d("[SingularManager] onPaidAdImpression() called. Revenue <= 0. Return.")
            return
        }
        // Because this when is used as an expression, it must cover every AdsProvider value, so
        // adding a provider requires a new branch here.
        val name = when (paidImpressionData.adsProvider) {
            Configuration.AdsProvider.ADMOB -> "AdMob"
            Configuration.AdsProvider.APPLOVIN -> "AppLovin"
        }
        val adData = SingularAdData(
            name,
            paidImpressionData.currency,
            paidImpressionData.revenue)
        adData.withAdUnitId(paidImpressionData.adUnitId)
        // A null network name is sent as unknown.
        adData.withNetworkName(paidImpressionData.networkName ?: "unknown")
        adData.withAdType(paidImpressionData.adType.toString())
        adData.put("premium_helper_version", "5.3.3.1")
        Singular.adRevenue(adData)
    }

    fun onPurchaseSuccess(purchase: ActivePurchase) {
        purchase.productDetails?.let { productDetails ->
            val (currencyCode, priceAmountMicros) = if (productDetails.productType == ProductType.INAPP) {
                val oneTimeOfferDetails = productDetails.oneTimePurchaseOfferDetails ?: return
                oneTimeOfferDetails.priceCurrencyCode to oneTimeOfferDetails.priceAmountMicros
            } else {
                val schedulingOfferDetails = productDetails.subscriptionOfferDetails?.firstOrNull() ?: return
                val pricingPhase = schedulingOfferDetails.pricingPhases?.pricingPhaseList?.firstOrNull() ?: return
                pricingPhase.priceCurrencyCode to pricingPhase.priceAmountMicros
            }

            // Micros are divided by one million; for example, 4_990_000 becomes 4.99.
            Singular.revenue(
                currencyCode,
                priceAmountMicros / 1_000_000.0,
                purchase,
                mapOf("premium_helper_version" to "5.3.3.1")
            )
        }
    }
}
