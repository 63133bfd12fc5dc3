/*
 * Receives Klarna payment view events and turns them into payment-flow state changes on the
 * presenter reached through the error handler's host. Every event that acts on the flow first
 * checks that it came from the view held in paymentView, so callbacks from a detached or replaced
 * view are dropped. Initialization enables the pay button. A successful authorization moves the
 * shared session to PAYMENT_SUBMITTING and posts the auth token to the session's continue URL.
 * Failed authorizations go to the presenter, and SDK errors go to the error handler.
 */
package app.environment

import android.view.ViewGroup
import api.ServiceHolder
import payment.callback.KlarnaPayContinueCallback
import com.klarna.mobile.sdk.api.payments.KlarnaPaymentView
import com.klarna.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.klarna.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.data.model.KlarnaNativeContinueRequest
import com.soltelio.payment.logger.PaymentLog
import payment.sheet.KlarnaErrorHandler
import retrofit2.Call

/**
 * Forwards Klarna SDK callbacks back into the payment flow presenter, guarded by
 * the active view instance to ignore stale callbacks.
 * 转发 Klarna SDK 回调到支付流程表示层，使用当前视图实例校验避免陈旧回调。
 */
internal class KlarnaPaymentCallbackHandler(
    config: PaymentConfig,
    val errorHandler: KlarnaErrorHandler,
) : KlarnaPaymentViewCallback {

    /**
     * Only callbacks from this exact instance are honoured; once detachView clears it, every
     * guarded callback returns early.
     */
    var paymentView: KlarnaPaymentView? = null
    var initialized: Boolean = false

    /**
     * Removes the view from its parent layout before dropping the reference, so a new view can be
     * attached and events from this one stop matching.
     */
    fun detachView() {
        (paymentView?.parent as? ViewGroup)?.removeView(paymentView)
        paymentView = null
        initialized = false
    }

    /**
     * When the presenter has no session, the handler is still marked initialized, but the session
     * state and pay button are left unchanged.
     */
    override fun onInitialized(view: KlarnaPaymentView) {
        if (view !== paymentView) {
            return
        }
        initialized = true
        PaymentLog.d("Klarna view initialized")
        val sheet = errorHandler.host
        val session = sheet.klarnaSession ?: return
        session.state = KlarnaState.INITIALIZED
        sheet.klarnaAuthorized = true
        sheet.klarnaFallbackUsed = false
        sheet.updatePayButton(true)
        sheet.trackEvent("klarna_view_initialize_success")
    }

    override fun onLoaded(view: KlarnaPaymentView) {
        PaymentLog.d("Klarna view loaded")
    }

    override fun onLoadPaymentReview(view: KlarnaPaymentView, hasPaymentReview: Boolean) {
        PaymentLog.d("Klarna load payment review: $hasPaymentReview")
    }

    override fun onAuthorized(
        view: KlarnaPaymentView,
        approved: Boolean,
        authToken: String?,
        finalizeRequired: Boolean?,
    ) {
        if (view !== paymentView) {
            return
        }
        if (finalizeRequired == true) {
            // Finalize flow is not supported in this integration.
        }
        val sheet = errorHandler.host
        val session = sheet.klarnaSession ?: return
        // A continue request is already in flight for this session, so a repeated authorization
        // must not send a second one.
        if (session.state == KlarnaState.PAYMENT_SUBMITTING) {
            return
        }

        val normalizedAuthToken = authToken.orEmpty()
        // A null token has become empty here, so an approved result with a null or blank token is
        // handled like a declined one.
        if (!approved || normalizedAuthToken.isBlank()) {
            // A return from the external app counts as a cancellation rather than a rejection.
            val state =
                if (session.didReturnFromExternalApp) KlarnaState.CANCELLED else KlarnaState.REJECTED
            val eventName =
                if (session.didReturnFromExternalApp) "klarna_authorize_cancel" else "klarna_authorize_reject"
            sheet.onKlarnaAuthorizationFailed(session, state, eventName)
            return
        }

        session.state = KlarnaState.AUTHORIZED
        val currentSession = sheet.klarnaSession ?: return
        val continueUrl = currentSession.continueUrl
        if (continueUrl.isBlank() || normalizedAuthToken.isBlank()) {
            return
        }

        // This is set before the request is enqueued, so a later onAuthorized for the same session
        // stops at the PAYMENT_SUBMITTING check.
        currentSession.state = KlarnaState.PAYMENT_SUBMITTING
        sheet.trackEvent("klarna_authorize_success")
        val paymentPresenter = sheet.presenter
        val request = KlarnaNativeContinueRequest(
            sessionId = currentSession.sessionId,
            authorizationToken = normalizedAuthToken,
            clientToken = currentSession.clientToken,
        )
        // The start time in nanoseconds is handed to the response callback, which can measure the
        // request's duration from it.
        val startedAt = System.nanoTime()
        // This throws when ServiceHolder has no service yet, so the API service must be set up
        // before an authorization can be submitted.
        val service = ServiceHolder.sharedService
            ?: throw IllegalStateException("\u8bf7\u5148\u8c03\u7528 PaymentApiServiceProvider.init")
        (service.submitPaymentToUrl(continueUrl, request.toBody()) as Call<Any>)
            .enqueue(KlarnaPayContinueCallback(paymentPresenter, startedAt))
    }

    override fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?) {
    }

    override fun onFinalized(view: KlarnaPaymentView, approved: Boolean, finalizedToken: String?) {
    }

    override fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError) {
        if (view !== paymentView) {
            return
        }
        PaymentLog.w("Klarna SDK error: ${error.name} ${error.message}")
        // A blank SDK message is replaced with a generic one, and isFatal is passed through so the
        // handler decides whether the flow can go on.
        val message = error.message.ifBlank { "Klarna payment failed." }
        errorHandler.handleError(
            message = message,
            shouldRegenerateSession = error.isFatal,
            errorPhase = KlarnaAction.SDK_CALLBACK,
        )
    }
}
