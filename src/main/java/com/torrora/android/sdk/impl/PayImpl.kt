/*
 * Fetches the goods list from the SDK server, collects each entry's goodsId and passes those ids
 * with the caller's listener to GoogleBillingManager.querySkuDetails. When the reply has no data
 * array, or the request fails, the listener gets an empty list instead and no billing query is
 * made.
 */
package com.torrora.android.sdk.impl

import android.util.Log
import com.qg.gson.Gson
import com.qg.gson.reflect.TypeToken
import com.torrora.android.sdk.GoogleBillingManager
import com.torrora.android.sdk.http.SDKHttpUtils
import com.torrora.android.sdk.innerbean.GoodsInfo
import com.torrora.android.sdk.listener.QueryGoogleSkuListener
import com.sdkcore.login.HttpCallback
import com.sdkcore.login.HttpError
import org.json.JSONObject

object PayImpl {
    /**
     * 从服务器获取商品列表，再查询对应的Google商品信息
     */
    fun getAllGoodsIds(listener: QueryGoogleSkuListener?) {
        SDKHttpUtils.request("/v1/system/goodsList", null, object : HttpCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                Log.d("GSPayImpl", "onSuccess $result")
                // If data is missing or not an array, the elvis branch still answers the listener
                // with an empty list.
                result.optJSONArray("data")?.let {
                    // Gson uses the TypeToken to map the array into GoodsInfo objects; only
                    // goodsId is read below.
                    val goodList : ArrayList<GoodsInfo> = Gson().fromJson(it.toString(), object : TypeToken<ArrayList<GoodsInfo>>() {}.type)
                    val goodIds = mutableListOf<String>()
                    goodList.forEach {
                        goodIds.add(it.goodsId)
                    }
                    //Google支付商品查询
                    GoogleBillingManager.getInstance().querySkuDetails(goodIds, listener)
                } ?: listener?.onResult(emptyList())
            }

            override fun onFailed(error: HttpError) {
                listener?.onResult(emptyList())
            }
        })
    }
}
