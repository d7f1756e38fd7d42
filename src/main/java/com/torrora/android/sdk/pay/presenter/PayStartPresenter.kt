/*
 * Sends the current order and role details to the server before a payment starts, and copies pay
 * settings from the reply into the shared PayManager singleton. getPayment reads order and role
 * info from PayManager, so both must be set before it is called. On success the optional fields
 * are stored first and the whole response then goes to the view, while a failed request goes to
 * showError.
 */
package com.torrora.android.sdk.pay.presenter

import android.util.Log
import com.qg.gson.Gson
import com.qg.gson.reflect.TypeToken
import com.torrora.android.sdk.http.SDKHttpUtils
import com.sdkcore.login.BasePresenter
import com.sdkcore.login.HttpCallback
import com.sdkcore.login.HttpError
import com.sdkcore.login.PayManager
import org.json.JSONObject
import java.util.HashMap

class PayStartPresenter(view : PayStartView) : BasePresenter<PayStartPresenter.PayStartView>(view) {

    private val payCheckPath = "/v1/auth/jianchaLayLx"

    interface PayStartView {
        fun showError(msg: String)
        fun onPaymentResult(result : JSONObject)
    }

    fun getPayment() {
        val orderInfo = PayManager.getInstance().getOrderInfo()
        val roleInfo = PayManager.getInstance().getRoleInfo()
        val paramMap = HashMap<String, String>()
        paramMap["goodsId"] = orderInfo.goodsId
        paramMap["roleLevel"] = roleInfo.roleLevel
        paramMap["roleId"] = roleInfo.roleId
        paramMap["serverId"] = roleInfo.serverId
        // The string template converts amount because the map holds only strings.
        paramMap["amount"] = "${orderInfo.amount}"
        paramMap["currency"] = orderInfo.suggestCurrency
        SDKHttpUtils.request(payCheckPath, paramMap, object :HttpCallback<JSONObject> {

            override fun onSuccess(result: JSONObject) {
                val payInfo = result.optJSONObject("data")
                payInfo?.let {
                    Log.d("GSPayStartPresenter","payment ret $it")
                    // Each field is copied only when its key is present, so PayManager keeps its
                    // earlier value for keys the server leaves out.
                    if(it.has("othpy_type")){
                        PayManager.getInstance().otherPayType =  it.optString("othpy_type")
                    }
                    if(it.has("firstPy")){
                        // The firstPy value is read as text and parsed by Gson into a list of
                        // strings.
                        PayManager.getInstance().firstPayList = Gson().fromJson(it.optString("firstPy"), object : TypeToken<List<String>>() {}.type)
                    }
                    if(it.has("apiUrlH5")){
                        PayManager.getInstance().apiUrlH5  = it.optString("apiUrlH5")
                        Log.d("GSPayStartPresenter","apiUrlH5="+PayManager.getInstance().apiUrlH5)
                    }
                }

                // The view gets the full response even when data is missing or not an object, so
                // it must handle that case itself.
                getView()?.onPaymentResult(result)
            }

            override fun onFailed(error: HttpError) {
                getView()?.showError(error.errorMessage())
            }

        })
    }
}
