/*
 * Handles the payment-status query on the add-card sheet. Any failure is logged as
 * queryPaymentResult with a stage tag and the elapsed time, then shown with showError. A code-200
 * reply with data goes to AddCardFragment.onPaymentResult, with a null status or description
 * turned into an empty string. This is the same result path that AddCardPaymentCallback takes when
 * there is no redirect URL.
 */
package payment.callback

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PaymentResult
import payment.sheet.AddCardFragment
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PaymentResultCallback(
    private val presenter: AddCardTracker,
    private val startTime: Long
) : Callback<ApiResponse<PaymentResult>> {
    override fun onResponse(call: Call<ApiResponse<PaymentResult>>, response: Response<ApiResponse<PaymentResult>>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            // A missing body counts as a business failure, because its code reads as null.
            if (result?.code != 200) {
                val message = result?.msg ?: response.message() ?: ""
                AddCardTracker.logEvent("queryPaymentResult", "business", message, response.code(), durationMs)
                presenter.view.showError(message)
                return
            }
            val res = result.data
            if (res != null) {
                presenter.view.onPaymentResult(res.status ?: "", res.description ?: "")
            } else {
                // result is non-null at this point, so the message is the server msg or the HTTP
                // reason.
                val message = result.msg ?: response.message() ?: ""
                AddCardTracker.logEvent("queryPaymentResult", "empty_data", message, response.code(), durationMs)
                presenter.view.showError(message)
            }

        } else {
            val message = response.message() ?: ""
            AddCardTracker.logEvent("queryPaymentResult", "http", message, response.code(), durationMs)
            presenter.view.showError(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<PaymentResult>>, t: Throwable) {
        // Network or conversion failures have no status code, so null is logged.
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        AddCardTracker.logEvent("queryPaymentResult", "network", t.message.toString(), null, durationMs)
        presenter.view.showError(t.message.toString())
    }
}
