/*
 * One shared PayManager serves the whole process. The caller stores order and role with setPayInfo
 * before the pay check reads them, and the check's answer lands in the three nullable fields,
 * which stay null until then.
 */
package com.sdkcore.login

/** The order and role of the payment in progress, and what the pay check answered for it. */
class PayManager private constructor() {

    class OrderInfo(val goodsId: String, val amount: Double, val suggestCurrency: String)

    class RoleInfo(val roleId: String, val roleLevel: String, val serverId: String)

    /**
     * Empty ids and a zero amount until setPayInfo runs, so readers never meet null here.
     */
    private var orderInfo = OrderInfo("", 0.0, "")
    private var roleInfo = RoleInfo("", "", "")

    var otherPayType: String? = null
    var firstPayList: List<String>? = null
    var apiUrlH5: String? = null

    fun getOrderInfo() = orderInfo

    fun getRoleInfo() = roleInfo

    /** Set by the caller before the pay check. */
    fun setPayInfo(order: OrderInfo, role: RoleInfo) {
        orderInfo = order
        roleInfo = role
    }

    companion object {
        private val instance = PayManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
