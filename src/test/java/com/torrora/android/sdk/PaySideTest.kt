/*
 * Robolectric tests of the pay side against a real local HTTP server. serve starts a server that
 * records each request and gives a fixed answer, and points SDKHttpUtils at it. await idles the
 * main looper until a callback has filled a result. The goods tests run PayImpl through
 * GoogleBillingManager, and the pay check tests run PayStartPresenter against the shared
 * PayManager.
 */
package com.torrora.android.sdk

import android.os.Looper
import com.android.billingclient.api.SkuDetails
import com.sdkcore.login.PayManager
import com.sun.net.httpserver.HttpServer
import com.torrora.android.sdk.http.SDKHttpUtils
import com.torrora.android.sdk.impl.PayImpl
import com.torrora.android.sdk.listener.QueryGoogleSkuListener
import com.torrora.android.sdk.pay.presenter.PayStartPresenter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaySideTest {
    private var server: HttpServer? = null
    /**
     * Written on the server's handler thread and read by the test thread, hence a concurrent list.
     */
    private val posted = CopyOnWriteArrayList<Pair<String, String>>()
    private var paymentResult: JSONObject? = null
    private var shownError: String? = null
    /**
     * Records what PayStartPresenter reports; both fields stay null until a callback runs.
     */
    private val view = object : PayStartPresenter.PayStartView {
        override fun showError(msg: String) {
            shownError = msg
        }

        override fun onPaymentResult(result: JSONObject) {
            paymentResult = result
        }
    }

    private fun serve(status: Int, body: String) {
        // Stops the previous server first, so one test can change the answer midway.
        server?.stop(0)
        // Port 0 lets the system pick a free port, read back from address for serverUrl; every
        // path gets the same status and body.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                posted += exchange.requestURI.path to String(exchange.requestBody.readBytes())
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        SDKHttpUtils.serverUrl = "http://127.0.0.1:${server!!.address.port}"
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun <T> await(get: () -> T?): T {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (System.nanoTime() < deadline) {
            // Robolectric runs posted main-looper tasks only when the looper is idled, so each
            // poll idles it before checking.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer in time")
    }

    private fun queryGoods(): List<SkuDetails> {
        var got: List<SkuDetails>? = null
        PayImpl.getAllGoodsIds(object : QueryGoogleSkuListener {
            override fun onResult(skuDetailsList: List<SkuDetails>) {
                got = skuDetailsList
            }
        })
        return await { got }
    }

    @Test
    fun goodsFromTheServerReachTheListenerAsBillingDetails() {
        GoogleBillingManager.getInstance().init(RuntimeEnvironment.getApplication())
        serve(200, """{"data":[{"goodsId":"gems_100"},{"goodsId":"vip_month"},{"goodsId":"starter_pack"}]}""")
        // The server lists three ids, but BillingClient knows only gems_100 and starter_pack of
        // them, so vip_month is left out.
        assertEquals(listOf("gems_100", "starter_pack"), queryGoods().map { it.sku })
        // One POST with no parameters, so the body is empty.
        assertEquals("/v1/system/goodsList" to "", posted.single())
    }

    @Test
    fun noDataNoJsonOrAFailedRequestGiveAnEmptyList() {
        GoogleBillingManager.getInstance().init(RuntimeEnvironment.getApplication())
        // A 200 without data, a 200 that is not JSON, an error status and a stopped server all end
        // as an empty list.
        serve(200, """{"code":0}""")
        assertEquals(emptyList<SkuDetails>(), queryGoods())
        serve(200, "<html>busy</html>")
        assertEquals(emptyList<SkuDetails>(), queryGoods())
        serve(503, "down")
        assertEquals(emptyList<SkuDetails>(), queryGoods())
        // serverUrl still names the stopped port, so the connection fails.
        server?.stop(0)
        assertEquals(emptyList<SkuDetails>(), queryGoods())
    }

    @Test
    fun payCheckPostsOrderAndRoleAndStoresTheAnswer() {
        // firstPy arrives as a string holding a JSON array, yet firstPayList is expected as a
        // list, so the presenter must parse it.
        serve(200, """{"data":{"othpy_type":"h5","firstPy":"[\"gems_100\",\"starter_pack\"]","apiUrlH5":"http://pay.test/h5"}}""")
        val payManager = PayManager.getInstance()
        payManager.setPayInfo(PayManager.OrderInfo("gems_100", 0.99, "USD"), PayManager.RoleInfo("r7", "12", "s1"))
        PayStartPresenter(view).getPayment()
        assertEquals("h5", await { paymentResult }.getJSONObject("data").getString("othpy_type"))
        val (path, form) = posted.single()
        assertEquals("/v1/auth/jianchaLayLx", path)
        // Splits the form on & and =, then URL-decodes each value; the amount 0.99 goes out as
        // "0.99".
        assertEquals(
            mapOf("goodsId" to "gems_100", "amount" to "0.99", "currency" to "USD", "roleId" to "r7", "roleLevel" to "12", "serverId" to "s1"),
            form.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") },
        )
        assertEquals("h5", payManager.otherPayType)
        assertEquals(listOf("gems_100", "starter_pack"), payManager.firstPayList)
        assertEquals("http://pay.test/h5", payManager.apiUrlH5)
        assertNull(shownError)
    }

    @Test
    fun anErrorStatusReachesShowErrorWithTheMessage() {
        serve(400, "unknown goods")
        PayStartPresenter(view).getPayment()
        // A non-200 body becomes the HttpError message, which reaches showError unchanged.
        assertEquals("unknown goods", await { shownError })
        assertNull(paymentResult)
    }
}
