/*
 * Handles the response to a payment result query and passes the reported status and description to
 * PaymentSheetFragment.onPaymentStatus. Failures are classed as empty_data, business, http or
 * network. Each is tracked under queryPaymentResult with the elapsed time and shown through
 * showError with the best available message.
 */
package payment.callback

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PaymentResult
import payment.sheet.PaymentSheetFragment
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QueryPaymentResultCallback(
    val presenter: PaymentPresenter,
    val startNanos: Long
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // For example, a start taken 1,500,000,000 ns earlier gives 1500 ms, and a negative
        // difference is clamped to zero.
        val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime().minus(startNanos).coerceAtLeast(0L))
        if (response.isSuccessful) {
            // Only the ApiResponse class is checked at runtime, so a body of another type becomes
            // null and is reported as a business error.
            val body = response.body() as? ApiResponse<PaymentResult>
            if (body?.code == 200) {
                val data = body.data
                if (data != null) {
                    PaymentSheetFragment.onPaymentStatus(
                        presenter.view,
                        data.status.orEmpty(),
                        data.description.orEmpty()
                    )
                } else {
                    // httpCode and durationMs are passed by position here, in the order
                    // trackPaymentEvent declares them.
                    PaymentPresenter.trackPaymentEvent(
                        "queryPaymentResult",
                        "empty_data",
                        body.msg ?: response.message() ?: "",
                        response.code(),
                        durationMs
                    )
                    // The message falls back from the body msg to the HTTP message and finally to
                    // an empty string.
                    presenter.view.showError(body.msg ?: response.message() ?: "")
                }
            } else {
                PaymentPresenter.trackPaymentEvent(
                    "queryPaymentResult",
                    "business",
                    body?.msg ?: response.message() ?: "",
                    response.code(),
                    durationMs
                )
                presenter.view.showError(body?.msg ?: response.message() ?: "")
            }
        } else {
            PaymentPresenter.trackPaymentEvent(
                "queryPaymentResult",
                "http",
                response.message() ?: "",
                response.code(),
                durationMs
            )
            presenter.view.showError(response.message() ?: "")
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        PaymentPresenter.trackPaymentEvent(
            "queryPaymentResult",
            "network",
            t.message.toString(),
            durationMs = System.nanoTime().minus(startNanos).coerceAtLeast(0L).let { TimeUnit.NANOSECONDS.toMillis(it) }
        )
        presenter.view.showError(t.message.toString())
    }
}
