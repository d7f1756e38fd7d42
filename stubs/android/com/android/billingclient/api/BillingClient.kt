// Stand-in for Google Play Billing's client library, which no registry here serves: only the
// members that GoogleBillingManager calls. It connects at once, answers SKU queries from a small
// catalogue of in-app products, leaving out the ids it does not know, and sells nothing.
package com.android.billingclient.api

import android.content.Context

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val title: String, val price: String)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Any>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        /**
         * The type is dropped in this stub, unlike Play Billing, whose query returns only SKUs of
         * the type set.
         */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Answers before returning, on the caller's thread, unlike Play Billing, which answers
        // asynchronously.
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.mapNotNull { catalogue[it] })
    }

    class Builder {
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    companion object {
        private val catalogue = listOf(
            SkuDetails("gems_100", "100 Gems", "$0.99"),
            SkuDetails("gems_550", "550 Gems", "$4.99"),
            SkuDetails("starter_pack", "Starter Pack", "$1.99"),
        ).associateBy { it.sku }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
