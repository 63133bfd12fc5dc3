/*
 * Handles the response to a card payment request on the payment sheet. A successful response with
 * code 200 and data does one of two things. It launches 3-D Secure when a redirect URL is present,
 * or it passes the status and description to PaymentSheetFragment.onPaymentStatus. Empty data,
 * non-200 codes, HTTP errors and network failures are each tracked under payment with their error
 * type and elapsed time, then shown through showError.
 */
package payment.callback

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PayResponseData
import payment.sheet.PaymentSheetFragment
import payment.sheet.ThreeDsLauncher
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SheetPaymentCallback(
    val presenter: PaymentPresenter,
    val startNanos: Long
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Elapsed milliseconds since startNanos, clamped at zero so the tracked duration is never
        // negative.
        val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime().minus(startNanos).coerceAtLeast(0L))
        if (response.isSuccessful) {
            // A body that is not an ApiResponse becomes null here and falls through to the
            // business-error branch.
            val body = response.body() as? ApiResponse<PayResponseData>
            if (body?.code == 200) {
                val data = body.data
                if (data != null) {
                    val sheet = presenter.view
                    if (!data.threeDRedirectUrl.isNullOrEmpty()) {
                        // When show returns true nothing more is done here. When it returns
                        // false, the pay button shows the order amount and currency again.
                        if (ThreeDsLauncher.show(
                                fragmentManager = sheet.parentFragmentManager,
                                token = sheet.token,
                                config = sheet.config,
                                threeDRedirectUrl = data.threeDRedirectUrl.orEmpty(),
                                source = sheet.currentPageKey,
                                paymentMethod = sheet.currentBrand,
                            )
                        ) {
                            return
                        }
                        sheet.paymentBtn.setPayAmount(sheet.orderInfoData.amount, sheet.orderInfoData.currency)
                        return
                    }

                    // A null status or description is passed as an empty string.
                    PaymentSheetFragment.onPaymentStatus(
                        sheet,
                        data.status.orEmpty(),
                        data.description.orEmpty()
                    )
                } else {
                    PaymentPresenter.trackPaymentEvent("payment", "empty_data", body.msg ?: response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
                    presenter.view.showError(body.msg ?: response.message() ?: "")
                }
            } else {
                PaymentPresenter.trackPaymentEvent("payment", "business", body?.msg ?: response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
                presenter.view.showError(body?.msg ?: response.message() ?: "")
            }
        } else {
            PaymentPresenter.trackPaymentEvent("payment", "http", response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
            presenter.view.showError(response.message() ?: "")
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        PaymentPresenter.trackPaymentEvent("payment", "network", t.message.toString(), durationMs = System.nanoTime().minus(startNanos).coerceAtLeast(0L).let { TimeUnit.NANOSECONDS.toMillis(it) })
        presenter.view.showError(t.message.toString())
    }
}
