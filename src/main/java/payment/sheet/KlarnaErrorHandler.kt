/*
 * Routes a Klarna failure according to the session's current state. A blank message is replaced by
 * the localized default, and with no session the error is only shown. While authorizing, or after
 * returning to the app, the host decides what happens next. In any other state this handler marks
 * that the fallback was used, clears authorization, rewinds the session state, reports which view
 * step failed, re-enables the pay button and shows the error.
 */
package payment.sheet

import com.soltelio.payment.R
import app.environment.KlarnaAction
import app.environment.KlarnaState

/**
 * 处理 Klarna 失败：授权阶段交由宿主处理，其余阶段回退会话状态、上报事件并提示错误。
 */
class KlarnaErrorHandler(val host: PaymentSheetFragment) {

    fun handleError(message: String, shouldRegenerateSession: Boolean, errorPhase: KlarnaAction) {
        val errorMessage = message.ifBlank { host.getString(R.string.klarna_payment_failed) }
        val session = host.klarnaSession
        if (session == null) {
            host.showError(errorMessage)
            return
        }

        when (session.state) {
            KlarnaState.AUTHORIZING,
            KlarnaState.RETURNED_TO_APP -> {
                val nextState = if (shouldRegenerateSession) KlarnaState.FAILED else KlarnaState.INITIALIZED
                // A session that came back from the external app is reported as a cancel, and any
                // other as a reject.
                val eventName = if (session.didReturnFromExternalApp) "klarna_authorize_cancel" else "klarna_authorize_reject"
                host.onKlarnaAuthorizationFailed(session, nextState, eventName)
            }
            else -> {
                host.klarnaFallbackUsed = true
                host.klarnaAuthorized = false
                // With shouldRegenerateSession set, the session goes to FAILED; otherwise it goes
                // back to SESSION_READY.
                val nextState = if (shouldRegenerateSession) KlarnaState.FAILED else KlarnaState.SESSION_READY
                session.state = nextState
                // Only VIEW_CREATE is told apart; every other errorPhase is reported as an
                // initialize failure.
                val eventName = if (errorPhase == KlarnaAction.VIEW_CREATE) "klarna_view_create_fail" else "klarna_view_initialize_fail"
                host.trackEventDefault(eventName, errorMessage)
                host.updatePayButton(true)
                host.showError(errorMessage)
            }
        }
    }
}
