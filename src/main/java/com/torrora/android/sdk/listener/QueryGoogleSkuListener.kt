/*
 * Receives what GoogleBillingManager.querySkuDetails finds, possibly an empty list.
 */
package com.torrora.android.sdk.listener

import com.android.billingclient.api.SkuDetails

interface QueryGoogleSkuListener {
    fun onResult(skuDetailsList: List<SkuDetails>)
}
