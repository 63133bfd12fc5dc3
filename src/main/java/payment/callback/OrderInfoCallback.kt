/*
 * Handles the Retrofit response to the order info request, and hides the loading indicator first
 * on every path. Failures go through the same three checks as the other callbacks: HTTP status, a
 * code other than 200, and missing GetOrderInfoData. Each failure is sent to reportGetOrderFailure
 * with a stage tag and the elapsed milliseconds, then to view.reportMessage. A valid order sets
 * SlsTracker.orderContext before get_order_success is tracked, so that event and later ones carry
 * the order fields, and the data is then handed to view.onOrderInfoLoaded.
 */
package payment.callback

import android.view.View
import app.analytics.PaymentSlsOrderContext
import app.analytics.SlsTracker
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.GetOrderInfoData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/** 拉取 getOrderInfo 的回调。 */
internal class OrderInfoCallback(
    private val presenter: PaymentPresenter,
    private val requestStartNanos: Long
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Hidden before any check so the loading state clears whether the request succeeds or
        // fails.
        presenter.view.paymentSheetLoading.visibility = View.GONE
        val costTime = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        val view = presenter.view
        if (!response.isSuccessful) {
            val errorMessage = response.message().orEmpty()
            PaymentPresenter.reportGetOrderFailure("http", errorMessage, response.code(), costTime)
            view.reportMessage(errorMessage, null)
            return
        }
        val body = response.body() as? ApiResponse<*>
        if (body?.code != 200) {
            val errorMessage = body?.msg ?: response.message().orEmpty()
            PaymentPresenter.reportGetOrderFailure("business", errorMessage, response.code(), costTime)
            view.reportMessage(errorMessage, null)
            return
        }
        // A payload of any type other than GetOrderInfoData is treated as empty_data.
        val orderData = body.data as? GetOrderInfoData
        if (orderData == null) {
            val errorMessage = body.msg ?: response.message().orEmpty()
            PaymentPresenter.reportGetOrderFailure("empty_data", errorMessage, response.code(), costTime)
            view.reportMessage(errorMessage, null)
        } else {
            // Set before trackEvent so the success event already carries this order context; only
            // clientId is defaulted to an empty string.
            SlsTracker.orderContext = PaymentSlsOrderContext(
                clientId = orderData.clientId.orEmpty(),
                accId = orderData.accId,
                merchantTransactionId = orderData.merchantTransactionId,
                defCountry = orderData.defCountry,
                orderId = orderData.orderId
            )
            // costTime goes into extra, and a null transactionStatus is sent as an empty string.
            SlsTracker.trackEvent(
                tagId = "get_order_success",
                ext = mapOf(
                    "transactionStatus" to orderData.transactionStatus.orEmpty(),
                    "costTime" to costTime
                )
            )
            view.onOrderInfoLoaded(orderData)
        }
    }

    /**
     * Network failures also hide the loading indicator; the code is tracked as null, and a null
     * message is reported as the text "null".
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        presenter.view.paymentSheetLoading.visibility = View.GONE
        PaymentPresenter.reportGetOrderFailure(
            "network",
            t.message.toString(),
            null,
            TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        )
        presenter.view.reportMessage(t.message.toString(), null)
    }
}
