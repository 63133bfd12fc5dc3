/*
 * Handles the Retrofit result of a Klarna payment request on the payment sheet. Network, HTTP,
 * business-code and empty-data failures are each tracked under klarnaPayment with their error type
 * and elapsed time, then passed to onKlarnaPaymentFailed. A successful response is acted on only
 * when the sheet holds a pending Klarna session. It then either opens the redirect page in one of
 * several fallback cases or starts native authorization through the klarnaCallbackHandler payment
 * view. Each fallback whose redirect page fails to open clears the submit flag and re-enables the
 * pay button.
 */
package payment.callback

import app.environment.KlarnaAction
import app.environment.KlarnaState
import com.soltelio.payment.R
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PayResponseData
import com.soltelio.payment.logger.PaymentLog
import payment.sheet.PaymentSheetFragment
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Klarna 支付回调
 *
 * 负责处理 Klarna 支付请求的成功/失败结果，并发起 Klarna authorize 授权。
 */
class KlarnaPaymentCallback(
    val presenter: PaymentPresenter,
    val startNanos: Long
) : Callback<Any?> {

    /**
     * 请求失败回调
     */
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        // Elapsed time is nanoTime minus startNanos, clamped at zero and converted to
        // milliseconds, so a gap of 250,000,000 ns is logged as 250 ms.
        PaymentPresenter.trackPaymentEvent("klarnaPayment", "network", t.message.toString(), durationMs = System.nanoTime().minus(startNanos).coerceAtLeast(0L).let { TimeUnit.NANOSECONDS.toMillis(it) })
        presenter.view.onKlarnaPaymentFailed(t.message.toString())
    }

    /**
     * 请求响应回调
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime().minus(startNanos).coerceAtLeast(0L))
        if (!response.isSuccessful) {
            PaymentPresenter.trackPaymentEvent("klarnaPayment", "http", response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
            presenter.view.onKlarnaPaymentFailed(response.message() ?: "")
            return
        }

        // The safe cast checks only for ApiResponse, since the type argument is erased at runtime.
        // Any other body becomes null and is handled as a business failure below.
        val body = response.body() as? ApiResponse<PayResponseData>
        // Passing this check proves body is non-null, so later lines use it without safe calls.
        // The message falls back from the body msg to the HTTP message and then to an empty
        // string.
        if (body?.code != 200) {
            PaymentPresenter.trackPaymentEvent("klarnaPayment", "business", body?.msg ?: response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
            presenter.view.onKlarnaPaymentFailed(body?.msg ?: response.message() ?: "")
            return
        }

        val data = body.data ?: run {
            PaymentPresenter.trackPaymentEvent("klarnaPayment", "empty_data", body.msg ?: response.message() ?: "", httpCode = response.code(), durationMs = durationMs)
            presenter.view.onKlarnaPaymentFailed(body.msg ?: response.message() ?: "")
            return
        }

        val sheet = presenter.view
        val pendingSession = sheet.klarnaSession

        // 没有待处理的 Klarna session，忽略
        if (pendingSession == null) {
            // With no pending session the method returns with no tracking and no view change.
            return
        }

        // This fallback is taken only when the sheet flagged it and the session has neither a
        // session id nor a client token. The redirect page gets the response description, or the
        // generic failure string when there is none.
        if (sheet.klarnaFallbackPending && pendingSession.sessionId.isBlank() && pendingSession.clientToken.isBlank()) {
            // Klarna session 获取失败的降级场景，直接打开 H5 支付页面
            val fallbackMessage = data.description ?: sheet.getString(R.string.klarna_payment_failed)
            val opened = sheet.openRedirectPage(data, fallbackMessage, fallbackReason = null)
            // When the redirect page did not open, the session is marked FAILED, its submit flag
            // is cleared and the message is shown inline with the pay button enabled again.
            if (!opened) {
                pendingSession.didSubmitPayment = false
                pendingSession.state = KlarnaState.FAILED
                sheet.tvPaymentErrorHint.text = fallbackMessage
                sheet.updatePayButton(enabled = true)
            }
            return
        }

        val continueInfo = data.nativeContinueInfo
        // Only an explicit true counts, so a missing nativeContinueInfo or a null flag takes the
        // unavailable fallback.
        val continueAvailable = continueInfo?.continueAvailable == true
        val continueUrl = continueInfo?.continueUrl.orEmpty()

        // continue_url 不可用的降级处理
        if (!continueAvailable) {
            val reason = sheet.getString(R.string.klarna_continue_unavailable)
            val opened = sheet.openRedirectPage(data, reason, fallbackReason = "klarna_continue_unavailable_fallback_h5")
            if (!opened) {
                pendingSession.didSubmitPayment = false
                pendingSession.state = KlarnaState.FAILED
                val description = data.description ?: reason
                PaymentSheetFragment.trackEventDefault(sheet, "klarna_continue_unavailable", description)
                sheet.updatePayButton(enabled = true)
                sheet.showError(description)
            }
            return
        }

        // continue_url 为空的降级处理
        if (continueUrl.isBlank()) {
            val reason = sheet.getString(R.string.klarna_continue_url_missing)
            val opened = sheet.openRedirectPage(data, reason, fallbackReason = "klarna_continue_url_missing_fallback_h5")
            if (!opened) {
                pendingSession.didSubmitPayment = false
                pendingSession.state = KlarnaState.FAILED
                PaymentSheetFragment.trackEventDefault(sheet, "klarna_continue_url_missing", reason)
                sheet.updatePayButton(enabled = true)
                sheet.showError(reason)
            }
            return
        }

        // The URL is stored only after both continue checks have passed.
        pendingSession.continueUrl = continueUrl

        val callbackHandler = sheet.klarnaCallbackHandler
        val nativeUnavailable = sheet.klarnaFallbackUsed

        // 原生 SDK 不可用的降级处理
        if (nativeUnavailable || callbackHandler == null || !callbackHandler.initialized || callbackHandler.paymentView == null) {
            val reason = sheet.getString(R.string.klarna_native_unavailable)
            val opened = sheet.openRedirectPage(data, reason, fallbackReason = "klarna_native_unavailable_fallback_h5")
            if (!opened) {
                pendingSession.didSubmitPayment = false
                sheet.updatePayButton(enabled = true)
                PaymentSheetFragment.trackEventDefault(sheet, "klarna_authorize_fail", reason)
                sheet.showError(reason)
            }
            return
        }

        // 调用 Klarna authorize 开始授权流程
        pendingSession.state = KlarnaState.AUTHORIZING
        pendingSession.didReturnFromExternalApp = false
        PaymentSheetFragment.trackEventDefault(sheet, "klarna_authorize_start")
        val authorizeHandler = sheet.klarnaCallbackHandler
        // 直接调用 KlarnaPaymentView.authorize，出错时通知监听方
        val authorized = if (authorizeHandler == null) {
            false
        } else {
            val paymentView = authorizeHandler.paymentView
            if (paymentView != null && authorizeHandler.initialized) {
                // runCatching turns only an exception thrown by authorize into a failed result; a
                // normal return counts as authorized here.
                val result = runCatching { paymentView.authorize(null, null) }
                result.exceptionOrNull()?.let { error ->
                    PaymentLog.e("Klarna authorize failed", error)
                    // The error goes to the handler's error handler with AUTHORIZE_START, using a
                    // default message when the exception has none.
                    authorizeHandler.errorHandler.handleError(error.message ?: "Klarna authorization failed.", false, KlarnaAction.AUTHORIZE_START)
                }
                result.isSuccess
            } else {
                authorizeHandler.errorHandler.handleError("Klarna payment view is not initialized yet.", false, KlarnaAction.AUTHORIZE_START)
                false
            }
        }
        // 授权失败时根据是否已提交决定降级方式
        if (!authorized && pendingSession.didSubmitPayment) {
            // The sheet's failure handling runs only when authorization failed and the payment was
            // already submitted. Otherwise only the listener has been notified.
            sheet.onKlarnaAuthorizationFailed(pendingSession, KlarnaState.INITIALIZED, "klarna_authorize_reject")
        }
    }
}
