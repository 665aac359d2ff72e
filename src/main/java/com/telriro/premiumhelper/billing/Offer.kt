/*
 * The subtypes share sku: Real takes it from the store's product id, and the other two from the
 * caller.
 */
package com.telriro.premiumhelper.billing

import com.android.billingclient.api.ProductDetails

/**
 * A product the paywall offers: one the store knows, a debug one with a fixed price, or one that
 * failed to load.
 */
sealed class Offer(val sku: String) {
    class Real(val productDetails: ProductDetails) : Offer(productDetails.productId)
    class Debug(sku: String, val price: String) : Offer(sku)
    class Failure(sku: String) : Offer(sku)
}
