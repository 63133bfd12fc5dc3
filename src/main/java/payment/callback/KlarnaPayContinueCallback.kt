/*
 * Handles the Retrofit response to the Klarna continue submission and applies the returned payment
 * status to the view's klarnaSession and UI. Transport, HTTP, business and empty-data failures are
 * tracked under klarnaNativeContinue and sent to view.onKlarnaSubmitFailed. A valid
 * PayResponseData is applied at most once per session, because didCompleteCallback is checked
 * first and is set by every final status. SUCCESS and PROCESSING take the success path, CLOSE,
 * CANCEL and FAILED take the failure path, and any other status leaves the session open.
 */
package payment.callback

import com.soltelio.payment.R
import app.analytics.SlsTracker
import app.environment.KlarnaState
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PayResponseData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/** 提交 continue 的回调。 */
internal class KlarnaPayContinueCallback(
    private val presenter: PaymentPresenter,
    private val requestStartNanos: Long
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val costTime = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        val view = presenter.view
        if (!response.isSuccessful) {
            val errorMessage = response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeContinue", "http", errorMessage, response.code(), costTime)
            view.onKlarnaSubmitFailed(errorMessage)
            return
        }
        val body = response.body() as? ApiResponse<*>
        if (body?.code != 200) {
            val errorMessage = body?.msg ?: response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeContinue", "business", errorMessage, response.code(), costTime)
            view.onKlarnaSubmitFailed(errorMessage)
            return
        }
        val paymentData = body.data as? PayResponseData
        if (paymentData == null) {
            val errorMessage = body.msg ?: response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeContinue", "empty_data", errorMessage, response.code(), costTime)
            view.onKlarnaSubmitFailed(errorMessage)
            return
        }
        // Nothing happens when the view has no session or a final status was already applied, so a
        // repeated response cannot report twice.
        val klarnaSession = view.klarnaSession ?: return
        if (klarnaSession.didCompleteCallback) return
        val status = paymentData.status.orEmpty()
        // The message falls back from description to code to status; for example, a null
        // description with code "X1" and status "FAILED" gives "X1".
        val description = paymentData.description ?: paymentData.code ?: status
        when (status) {
            "SUCCESS",
            "PROCESSING" -> {
                // Both statuses are final; PROCESSING is stored as KlarnaState.PROCESSING but
                // follows the same UI path as SUCCESS.
                klarnaSession.didCompleteCallback = true
                klarnaSession.state = if (status == "SUCCESS") {
                    KlarnaState.SUCCESS
                } else {
                    KlarnaState.PROCESSING
                }
                SlsTracker.trackPaySuccess(
                    "Klarna",
                    "payment_sheet_main",
                    status,
                    description
                )
                view.trackEventDefault("klarna_payment_submit_success", description)
                view.paymentBtn.showSuccess()
                // Authorization is kept on success, whereas the failure path below clears it.
                view.resetPaymentState(clearAuthorized = false, resetBusy = false)
                view.reportStatus(status)
            }
            "CLOSE",
            "CANCEL",
            "FAILED" -> {
                klarnaSession.didCompleteCallback = true
                // Only CANCEL maps to CANCELLED; CLOSE and FAILED both become FAILED.
                klarnaSession.state = if (status == "CANCEL") KlarnaState.CANCELLED else KlarnaState.FAILED
                SlsTracker.trackPayFail(
                    paymentMethod = "Klarna",
                    source = "payment_sheet_main",
                    status = status,
                    message = description,
                    stage = "klarna_native_continue"
                )
                view.trackEventDefault("klarna_payment_submit_fail", description)
                view.resetPaymentState(clearAuthorized = true, resetBusy = false)
                // A blank description is replaced by the status so the message is never empty, and
                // the status is also passed as the second argument.
                view.reportMessage(description.ifBlank { status }, status)
            }
            else -> {
                // An unknown status does not set didCompleteCallback, so a later response can
                // still be applied; didSubmitPayment is cleared and updatePayButton is called with
                // true.
                klarnaSession.didSubmitPayment = false
                klarnaSession.state = KlarnaState.FAILED
                view.updatePayButton(true)
                // A blank description falls back to the klarna_payment_failed string for both
                // tracking and the error shown.
                val errorMessage = description.ifBlank { view.getString(R.string.klarna_payment_failed) }
                view.trackEventDefault("klarna_payment_submit_fail", errorMessage)
                view.showError(errorMessage.ifBlank { view.getString(R.string.klarna_payment_failed) })
            }
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        PaymentPresenter.trackPaymentEvent(
            "klarnaNativeContinue",
            "network",
            t.message.toString(),
            null,
            TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        )
        // Goes to the same handler as the HTTP and business failures, and a null message arrives
        // as the text "null".
        presenter.view.onKlarnaSubmitFailed(t.message.toString())
    }
}
