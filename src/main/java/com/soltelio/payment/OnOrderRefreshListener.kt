package com.soltelio.payment

import com.soltelio.payment.data.model.GetOrderInfoData

/**
 * 订单刷新监听器
 */
interface OnOrderRefreshListener {
    /**
     * 新订单数据回调。
     */
    fun onRefreshOrderData(data: GetOrderInfoData)
}
