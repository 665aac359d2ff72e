// Stand-in for Google Play Billing: no store runs here, so it answers unpaid. Products come from the catalogue file
// assets/billing/products.json, a started purchase flow ends without a purchase, and only a test's own call
// (PlayStoreStandIn.recordPurchase) records a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener?) {

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * No check here, while the library's build() throws without a listener or without
         * enablePendingPurchases().
         */
        fun build() = BillingClient(context.applicationContext, listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private val ok = BillingResult(BillingResponseCode.OK)

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds, on the main looper, and the disconnection callback is never
        // called. The library instead binds to the Play Store's service, which can fail or drop.
        main.post { listener.onBillingSetupFinished(ok) }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ok, PlayStoreStandIn.purchases(context, skuType))

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        val purchases = PlayStoreStandIn.purchases(context, productType)
        main.post { listener.onQueryPurchasesResponse(ok, purchases) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = PlayStoreStandIn.catalogue(context)
            .filter { it.productType == params.type && it.productId in params.skus }
            .map { SkuDetails(it.productId, it.price, it.priceMicros) }
        main.post { listener.onSkuDetailsResponse(ok, details) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = PlayStoreStandIn.catalogue(context).filter { product ->
            params.products.any { it.productId == product.productId && it.productType == product.productType }
        }.map { it.toProductDetails() }
        main.post { listener.onProductDetailsResponse(ok, details) }
    }

    /** No store shows the flow: it ends at once, without a purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post {
            listener?.onPurchasesUpdated(
                BillingResult(BillingResponseCode.USER_CANCELED, "No store here: the flow ended without a purchase"), null
            )
        }
        return ok
    }

    /**
     * Any token is marked acknowledged and answered OK, even one with no recorded purchase, which
     * the library's acknowledgement would refuse.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        PlayStoreStandIn.acknowledge(context, params.purchaseToken)
        main.post { listener.onAcknowledgePurchaseResponse(ok) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

/** The store's side: its catalogue and the purchases that tests record. */
object PlayStoreStandIn {
    internal class Product(val productId: String, val productType: String, val price: String, val priceMicros: Long,
                           val currency: String, val period: String) {
        fun toProductDetails() = ProductDetails(
            productId, productType,
            ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, currency).takeIf { productType == BillingClient.ProductType.INAPP },
            listOf(ProductDetails.SubscriptionOfferDetails(ProductDetails.PricingPhases(
                listOf(ProductDetails.PricingPhase(price, priceMicros, currency, period))
            ))).takeIf { productType == BillingClient.ProductType.SUBS }
        )
    }

    private fun prefs(context: Context) = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE)

    internal fun catalogue(context: Context): List<Product> {
        val json = JSONArray(context.assets.open("billing/products.json").bufferedReader().use { it.readText() })
        return List(json.length()) { json.getJSONObject(it) }.map {
            Product(it.getString("productId"), it.getString("type"), it.getString("price"), it.getLong("priceMicros"),
                it.getString("currency"), it.optString("period"))
        }
    }

    /** Records a purchase of a catalogue product, as if the user had bought it in the store. */
    @JvmStatic
    fun recordPurchase(context: Context, productId: String) {
        require(catalogue(context).any { it.productId == productId }) { "$productId is not in the catalogue" }
        prefs(context).edit().putLong(productId, System.currentTimeMillis()).apply()
    }

    internal fun purchases(context: Context, productType: String) = catalogue(context)
        .filter { it.productType == productType && prefs(context).contains(it.productId) }
        .map {
            val token = "token-${it.productId}"
            Purchase(it.productId, token, "order-${it.productId}", prefs(context).getLong(it.productId, 0),
                Purchase.PurchaseState.PURCHASED, prefs(context).getBoolean(token, false))
        }

    internal fun acknowledge(context: Context, purchaseToken: String) {
        prefs(context).edit().putBoolean(purchaseToken, true).apply()
    }
}

class Purchase internal constructor(
    val sku: String,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val isAcknowledged: Boolean
) {
    val products get() = listOf(sku)

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: List<Purchase>)
}

class SkuDetails internal constructor(val sku: String, val price: String, val priceAmountMicros: Long)

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    class SubscriptionOfferDetails internal constructor(val pricingPhases: PricingPhases)
    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase internal constructor(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String,
                                            val billingPeriod: String)
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String, internal val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = BillingClient.ProductType.INAPP
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * These builders drop the details they are given, so the flow knows no product; the library's
 * builders keep them for its purchase screen.
 */
class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setSkuDetails(skuDetails: SkuDetails) = this
        fun setProductDetailsParamsList(params: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** The activity that shows the store's purchase screen; no store runs here, so nothing starts it. */
open class ProxyBillingActivity : Activity()
