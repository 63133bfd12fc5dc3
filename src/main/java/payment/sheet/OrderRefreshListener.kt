/*
 * Stores the refreshed order on the host before re-rendering, so that renderPaymentSheet reads the
 * new data.
 */
package payment.sheet

import com.soltelio.payment.OnOrderRefreshListener
import com.soltelio.payment.data.model.GetOrderInfoData

/**
 * 订单数据刷新后，更新宿主的订单信息并重新渲染支付面板。
 */
class OrderRefreshListener(private val host: PaymentSheetFragment) : OnOrderRefreshListener {
    override fun onRefreshOrderData(data: GetOrderInfoData) {
        host.orderInfoData = data
        host.renderPaymentSheet()
    }
}
