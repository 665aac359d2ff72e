package com.telriro.premiumhelper.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * A purchase the store holds for the user, with the product's details when the store gave them.
 */
class ActivePurchase(val productDetails: ProductDetails?, val purchase: Purchase)

/**
 * What is kept of the active purchase between app starts.
 */
data class ActivePurchaseInfo(val sku: String, val purchaseToken: String, val purchaseTime: Long)
