/*
 * Wraps one Billing Library client that also serves as its own purchase listener. Each store call
 * first runs connect, which suspends until setup answers. Product details are looked up as a
 * subscription first, then as an in-app product. Store results arrive in onPurchasesUpdated, where
 * they are turned into active purchases, recorded, and re-emitted on the shared flow that
 * launchBillingFlow exposes. The status flow and the stored purchase info are always changed
 * together in updatePurchaseStatus.
 */
package com.telriro.premiumhelper.billing

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.util.PHResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The result of a purchase flow; purchases is null when the flow ended without one.
 */
class PurchaseResult(val billingResult: BillingResult, val purchases: List<ActivePurchase>?) {
    /**
     * Success needs both an OK code and at least one purchased item. A cancelled flow (null
     * purchases) or a pending one (filtered down to empty) is not a success.
     */
    val isSuccess: Boolean
        get() = billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()
}

/**
 * Talks to the store: loads offers, runs purchase flows and keeps the purchase status in the
 * preferences.
 */
class Billing internal constructor(
    application: Application,
    private val preferences: Preferences,
    private val scope: CoroutineScope
) : PurchasesUpdatedListener {

    private val client = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build()

    /**
     * Keyed by sku and checked by getOffer before the store is contacted. Adding a second offer
     * for the same sku replaces the first.
     */
    private val debugOffers = mutableMapOf<String, Offer.Debug>()

    /**
     * One buffered slot lets a result be emitted without waiting for a slow collector. There is no
     * replay, so only collectors that are already subscribed see a result.
     */
    private val purchaseUpdates = MutableSharedFlow<PurchaseResult>(extraBufferCapacity = 1)

    /**
     * Starts from the stored purchase so the status is known before the store answers.
     */
    private val _purchaseStatus = MutableStateFlow(preferences.hasActivePurchase())
    val purchaseStatus: StateFlow<Boolean> = _purchaseStatus.asStateFlow()

    private suspend fun connect(): Boolean = suspendCancellableCoroutine { continuation ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The isActive check stops a second resume when both setup and disconnect report.
                if (continuation.isActive) continuation.resume(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
                if (continuation.isActive) continuation.resume(false)
            }
        })
    }

    private suspend fun queryProductDetails(sku: String, productType: String): ProductDetails? =
        suspendCancellableCoroutine { continuation ->
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build()
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, details ->
                continuation.resume(details.firstOrNull())
            }
        }

    /**
     * SUBS is tried first, and INAPP is queried only when no subscription has that id, so an
     * in-app product costs two queries.
     */
    private suspend fun queryProductDetails(sku: String) =
        queryProductDetails(sku, BillingClient.ProductType.SUBS) ?: queryProductDetails(sku, BillingClient.ProductType.INAPP)

    private suspend fun queryPurchases(productType: String): List<Purchase> = suspendCancellableCoroutine { continuation ->
        client.queryPurchasesAsync(productType) { _, purchases -> continuation.resume(purchases) }
    }

    fun addDebugOffer(sku: String, price: String) {
        debugOffers[sku] = Offer.Debug(sku, price)
    }

    /**
     * A debug offer added for sku, else the store's product; Offer.Failure when the store has none.
     */
    suspend fun getOffer(sku: String): PHResult<Offer> {
        // A debug offer answers without touching the store.
        debugOffers[sku]?.let { return PHResult.Success(it) }
        if (!connect()) return PHResult.Failure(IllegalStateException("Billing is unavailable"))
        // A missing product still returns Success carrying Offer.Failure; PHResult.Failure only
        // means the store could not be reached.
        return PHResult.Success(queryProductDetails(sku)?.let { Offer.Real(it) } ?: Offer.Failure(sku))
    }

    /**
     * Starts the store's purchase flow; the flow gives its result when the store reports one.
     */
    fun launchBillingFlow(activity: Activity, offer: Offer): Flow<PurchaseResult> = purchaseUpdates.onSubscription {
        // This block runs once the collector has subscribed, so the result delivered through
        // onPurchasesUpdated cannot be emitted before anyone is listening.
        val params = BillingFlowParams.newBuilder()
        if (offer is Offer.Real) {
            params.setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(offer.productDetails).build())
            )
        }
        connect()
        val result = client.launchBillingFlow(activity, params.build())
        // An immediate error is emitted with null purchases. On OK, the result comes later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            emit(PurchaseResult(result, null))
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        scope.launch {
            // Only PURCHASED items are kept; pending ones are dropped.
            val activePurchases = purchases?.let { toActivePurchases(it) }
            // The status changes only when something was purchased; a cancelled flow leaves it as
            // it was.
            if (!activePurchases.isNullOrEmpty()) {
                updatePurchaseStatus(activePurchases)
            }
            purchaseUpdates.emit(PurchaseResult(billingResult, activePurchases))
        }
    }

    /**
     * Asks the store for the user's purchases and updates the purchase status from them.
     */
    suspend fun getActivePurchases(): PHResult<List<ActivePurchase>> {
        if (!connect()) return PHResult.Failure(IllegalStateException("Billing is unavailable"))
        // Both kinds are combined, with subscriptions first.
        val purchases = queryPurchases(BillingClient.ProductType.SUBS) + queryPurchases(BillingClient.ProductType.INAPP)
        // An empty answer clears the stored purchase and sets the status to false.
        return PHResult.Success(toActivePurchases(purchases).also { updatePurchaseStatus(it) })
    }

    private suspend fun toActivePurchases(purchases: List<Purchase>) = purchases
        .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        .map { ActivePurchase(queryProductDetails(it.products.first()), it) }

    private fun updatePurchaseStatus(activePurchases: List<ActivePurchase>) {
        // Unacknowledged purchases are acknowledged, and the callback ignores the answer.
        activePurchases.filterNot { it.purchase.isAcknowledged }.forEach {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchase.purchaseToken).build()) {}
        }
        // The last purchase in the list is stored, so in getActivePurchases an in-app purchase
        // takes the place of a subscription.
        preferences.activePurchaseInfo = activePurchases.lastOrNull()?.purchase?.let {
            ActivePurchaseInfo(it.products.first(), it.purchaseToken, it.purchaseTime)
        }
        _purchaseStatus.value = activePurchases.isNotEmpty()
    }
}
