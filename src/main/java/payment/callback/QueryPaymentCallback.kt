/*
 * Handles the payment-status query for the card sheet and reports through PaymentListener. A
 * successful reply with data goes to onPaymentResult. Every failure (business, empty data, HTTP or
 * network) is logged under queryPaymentResult and passed to onStatus, not onError, so the listener
 * receives query problems as a status message. The cast of the view to PaymentListener must
 * succeed on every path.
 */
package payment.callback

import app.callback.PaymentListener
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PaymentResult
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class QueryPaymentCallback(
    private val presenter: CardTracker,
    private val startTime: Long
) : Callback<ApiResponse<PaymentResult>> {
    override fun onResponse(call: Call<ApiResponse<PaymentResult>>, response: Response<ApiResponse<PaymentResult>>) {
        // For example, a call sent 2,000,000 ns before the reply gives 2 ms; a negative difference
        // is clamped to 0.
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            // Non-200 codes and null bodies both stop here, before data is read.
            if (result?.code != 200) {
                val message = result?.msg ?: response.message() ?: ""
                CardTracker.logEvent("queryPaymentResult", "business", message, response.code(), durationMs)
                (presenter.view as PaymentListener).onStatus(message)
                return
            }
            val res = result.data
            if (res != null) {
                (presenter.view as PaymentListener).onPaymentResult(res)
            } else {
                val message = result.msg ?: response.message() ?: ""
                CardTracker.logEvent("queryPaymentResult", "empty_data", message, response.code(), durationMs)
                (presenter.view as PaymentListener).onStatus(message)
            }

        } else {
            val message = response.message() ?: ""
            CardTracker.logEvent("queryPaymentResult", "http", message, response.code(), durationMs)
            (presenter.view as PaymentListener).onStatus(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<PaymentResult>>, t: Throwable) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        // Transport failures are logged with a null code.
        CardTracker.logEvent("queryPaymentResult", "network", t.message.toString(), null, durationMs)
        (presenter.view as PaymentListener).onStatus(t.message.toString())
    }
}
