/*
 * Handles the Retrofit response to a Klarna session request and, when it succeeds, builds and
 * initializes the native Klarna payment view. onResponse rejects a response at any of three
 * checks: HTTP status, a business code other than 200, or missing or wrong-typed data. Each
 * rejection is tracked with a stage tag and the elapsed milliseconds, then passed to
 * view.onKlarnaSessionFailed. A usable session stores its id and token on the view's
 * klarnaSession, is marked SESSION_READY, and gets a KlarnaPaymentCallbackHandler whose errors go
 * to a KlarnaErrorHandler. If the payment view cannot be created or initialized, the view switches
 * to its fallback state, and onFailure tracks transport errors under the network tag.
 */
package payment.callback

import android.view.ViewGroup
import com.klarna.mobile.sdk.api.KlarnaEnvironment
import com.klarna.mobile.sdk.api.KlarnaLoggingLevel
import com.klarna.mobile.sdk.api.payments.KlarnaPaymentView
import com.soltelio.payment.R
import app.environment.KlarnaAction
import app.environment.KlarnaPaymentCallbackHandler
import app.environment.KlarnaState
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.KlarnaSessionData
import com.soltelio.payment.logger.PaymentLog
import payment.sheet.KlarnaErrorHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/** 创建 Klarna session 的回调。 */
internal class KlarnaSessionCallback(
    private val presenter: PaymentPresenter,
    private val requestStartNanos: Long
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Time since the request started, in milliseconds, with a negative nanoTime difference
        // clamped to 0; for example, a start of 1_000_000_000 and a current value of 1_250_000_000
        // give 250.
        val costTime = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        val view = presenter.view
        if (!response.isSuccessful) {
            val errorMessage = response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeSession", "http", errorMessage, response.code(), costTime)
            view.onKlarnaSessionFailed(errorMessage)
            return
        }
        val body = response.body() as? ApiResponse<*>
        // A null body, a body of another type, or any code other than 200 lands here, and the
        // server msg is preferred over the HTTP reason phrase.
        if (body?.code != 200) {
            val errorMessage = body?.msg ?: response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeSession", "business", errorMessage, response.code(), costTime)
            view.onKlarnaSessionFailed(errorMessage)
            return
        }
        // data is untyped, so a payload of any type other than KlarnaSessionData counts as
        // empty_data.
        val sessionData = body.data as? KlarnaSessionData
        if (sessionData == null) {
            val errorMessage = body.msg ?: response.message().orEmpty()
            PaymentPresenter.trackPaymentEvent("klarnaNativeSession", "empty_data", errorMessage, response.code(), costTime)
            view.onKlarnaSessionFailed(errorMessage)
            return
        }
        // If the view holds no session the response is dropped, and klarnaSessionCreating is
        // cleared only after this point.
        val klarnaSession = view.klarnaSession ?: return
        view.klarnaSessionCreating = false
        val sessionId = sessionData.sessionId.orEmpty()
        val clientToken = sessionData.clientToken.orEmpty()
        // Both the id and the token are required; if either is blank the creation is tracked as
        // failed and the view's session is reset instead of going through onKlarnaSessionFailed.
        if (sessionId.isBlank() || clientToken.isBlank()) {
            view.trackEventDefault(
                "klarna_session_create_fail",
                view.getString(R.string.klarna_session_unavailable)
            )
            view.resetKlarnaSession()
            return
        }
        klarnaSession.sessionId = sessionId
        klarnaSession.clientToken = clientToken
        klarnaSession.state = KlarnaState.SESSION_READY
        view.klarnaFallbackPending = false
        view.trackEventDefault("klarna_session_create_success")
        view.prepareKlarnaContainer()
        val config = view.config
        val errorHandler = KlarnaErrorHandler(view)
        val paymentCallbackHandler = KlarnaPaymentCallbackHandler(config, errorHandler)
        // Kept as klarnaCallbackHandler so the view can reach the same handler later; the handler
        // holds the config and routes its errors to errorHandler.
        view.klarnaCallbackHandler = paymentCallbackHandler
        val container = view.klarnaContainer
        val appReturnUrl = klarnaSession.appReturnUrl
        // A view is built only when the return URL is non-blank; otherwise the error is reported
        // as a VIEW_INITIALIZE failure and viewReady is false.
        val viewReady = if (clientToken.isNotBlank() && appReturnUrl.isNotBlank()) {
            val paymentView = runCatching {
                // Any view the handler held before is detached, and the container is emptied
                // before adding, so only the new payment view is attached.
                paymentCallbackHandler.detachView()
                KlarnaPaymentView(container.context, "klarna", paymentCallbackHandler).apply {
                    setReturnURL(appReturnUrl)
                    setEnvironment(config.environment.toKlarnaEnvironment())
                    setLoggingLevel(if (config.logEnabled) KlarnaLoggingLevel.Verbose else KlarnaLoggingLevel.Off)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    container.removeAllViews()
                    container.addView(this)
                    paymentCallbackHandler.paymentView = this
                    // The new view starts as uninitialized; initialize is called only after
                    // creation has succeeded.
                    paymentCallbackHandler.initialized = false
                }
            }.onFailure {
                // An exception anywhere in construction or attachment is logged and reported as
                // VIEW_CREATE, and paymentView becomes null.
                PaymentLog.e("Klarna view create failed", it)
                errorHandler.handleError(it.message ?: "Klarna payment failed.", true, KlarnaAction.VIEW_CREATE)
            }.getOrNull()
            // viewReady is true only when creation and initialize(clientToken) both finish without
            // throwing; the && skips initialize when creation failed.
            paymentView != null && run {
                view.trackEventDefault("klarna_view_create_success")
                runCatching {
                    paymentView.initialize(clientToken)
                }.onFailure {
                    PaymentLog.e("Klarna view initialize failed", it)
                    errorHandler.handleError(it.message ?: "Klarna payment failed.", true, KlarnaAction.VIEW_INITIALIZE)
                }.isSuccess
            }
        } else {
            errorHandler.handleError("Klarna client token or return URL is invalid.", true, KlarnaAction.VIEW_INITIALIZE)
            false
        }
        // Any setup failure marks the fallback as used, clears authorization and calls
        // updatePayButton with true.
        if (!viewReady) {
            view.klarnaFallbackUsed = true
            view.klarnaAuthorized = false
            view.updatePayButton(true)
        }
    }

    /**
     * Transport failures have no HTTP code, so null is tracked, and a null message becomes the
     * text "null" through toString.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        PaymentPresenter.trackPaymentEvent(
            "klarnaNativeSession",
            "network",
            t.message.toString(),
            null,
            TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - requestStartNanos).coerceAtLeast(0L))
        )
        presenter.view.onKlarnaSessionFailed(t.message.toString())
    }
}

/** The online environments use Klarna's production environment, every other one its test environment. */
private fun Environment.toKlarnaEnvironment(): KlarnaEnvironment = when (this) {
    Environment.ONLINE, Environment.ONLINE_SG, Environment.ONLINE_US -> KlarnaEnvironment.PRODUCTION
    else -> KlarnaEnvironment.TEST
}
