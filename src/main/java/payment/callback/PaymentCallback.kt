/*
 * Handles the payment request for the card sheet and reports through the PaymentListener interface
 * rather than through fragment methods. Errors at every stage are logged under api payment through
 * CardTracker and passed to onError. A code-200 reply with data goes to onPayResponse unprocessed,
 * so any redirect handling is left to the listener. presenter.view must implement PaymentListener,
 * because every path casts it.
 */
package payment.callback

import app.callback.PaymentListener
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PayResponseData
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PaymentCallback(
    private val presenter: CardTracker,
    private val startTime: Long,
) : Callback<ApiResponse<PayResponseData>> {

    override fun onResponse(call: Call<ApiResponse<PayResponseData>>, response: Response<ApiResponse<PayResponseData>>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            // A null body and any code other than 200 are both treated as business errors.
            if (result?.code != 200) {
                val message = result?.msg ?: response.message() ?: ""
                CardTracker.logEvent("payment", "business", message, response.code(), durationMs)
                (presenter.view as PaymentListener).onError(message)
                return
            }
            val res = result.data
            if (res != null) {
                (presenter.view as PaymentListener).onPayResponse(res)
            } else {
                // msg may still explain why data is absent, so it is preferred over the HTTP
                // reason.
                val message = result.msg ?: response.message() ?: ""
                CardTracker.logEvent("payment", "empty_data", message, response.code(), durationMs)
                (presenter.view as PaymentListener).onError(message)
            }
        } else {
            val message = response.message() ?: ""
            CardTracker.logEvent("payment", "http", message, response.code(), durationMs)
            (presenter.view as PaymentListener).onError(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<PayResponseData>>, t: Throwable) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        // t.message may be null, in which case toString() yields the text null.
        CardTracker.logEvent("payment", "network", t.message.toString(), null, durationMs)
        (presenter.view as PaymentListener).onError(t.message.toString())
    }
}
