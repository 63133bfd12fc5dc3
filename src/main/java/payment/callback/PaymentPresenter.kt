/*
 * Holds the payment sheet that the callbacks report to, plus shared tracking helpers.
 * trackPaymentEvent forwards API errors to SlsTracker with a fixed source tag.
 * reportGetOrderFailure emits a get_order_fail event and then tracks the same error under
 * getOrderInfo.
 */
package payment.callback

import app.analytics.SlsTracker
import payment.sheet.PaymentSheetFragment

class PaymentPresenter(
    val view: PaymentSheetFragment
) {

    companion object {
        fun trackPaymentEvent(apiName: String, errorType: String, message: String, httpCode: Int? = null, durationMs: Long? = null) {
            SlsTracker.trackApiError(
                apiName = apiName,
                errorType = errorType,
                message = message,
                httpCode = httpCode,
                ext = mapOf("source" to "payment_sheet_main_presenter"),
                costTime = durationMs
            )
        }

        fun reportGetOrderFailure(errorType: String, message: String, httpCode: Int? = null, durationMs: Long? = null) {
            // httpCode goes into the event map even when it is null.
            SlsTracker.trackEvent(
                "get_order_fail",
                mapOf("errorType" to errorType, "message" to message, "httpCode" to httpCode)
            )
            trackPaymentEvent("getOrderInfo", errorType, message, httpCode, durationMs)
        }
    }
}
