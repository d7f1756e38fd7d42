/*
 * Wraps one BillingClient, built by init, to turn goods ids into their Play store details.
 * querySkuDetails answers at once before init, queries directly when the client is connected, and
 * otherwise connects first and queries only after setup succeeds.
 */
package com.torrora.android.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.torrora.android.sdk.listener.QueryGoogleSkuListener

/** Asks Google Play Billing for the store details of the SDK's goods. */
class GoogleBillingManager private constructor() {

    private var billingClient: BillingClient? = null

    fun init(context: Context) {
        // Purchase updates reach a listener that does nothing.
        billingClient = BillingClient.newBuilder(context.applicationContext)
            .setListener { _, _ -> }
            .enablePendingPurchases()
            .build()
    }

    /** Hands the listener the in-app details of skuIds: an empty list when billing cannot answer. */
    fun querySkuDetails(skuIds: List<String>, listener: QueryGoogleSkuListener?) {
        // Before init there is no client, so the listener hears an empty list on the calling
        // thread.
        val client = billingClient ?: return run { listener?.onResult(emptyList()) }
        // A lambda, so the ready path and the setup callback run one query; a null details list
        // becomes empty, so onResult never gets null.
        val query = {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build()
            client.querySkuDetailsAsync(params) { result, details ->
                listener?.onResult(if (result.responseCode == BillingClient.BillingResponseCode.OK) details.orEmpty() else emptyList())
            }
        }
        // Connected already, so it queries without reconnecting; every call made while not ready
        // starts a connection of its own.
        if (client.isReady) return query()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) query() else listener?.onResult(emptyList())
            }

            // Not ready any more: the next query connects again.
            override fun onBillingServiceDisconnected() {}
        })
    }

    companion object {
        private val instance = GoogleBillingManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
