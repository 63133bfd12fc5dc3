package app.environment

/**
 * Holds the pending Klarna session state shared between the payment flow and return URL handling.
 * 保存 Klarna 会话的待处理上下文，供支付流程与 return URL 处理共用。
 */
data class KlarnaPendingContext(
    val provider: String = "Klarna",
    var requestId: String,
    val paymentToken: String,
    val accessToken: String,
    var sessionId: String = "",
    var clientToken: String = "",
    val channelCode: String,
    val appReturnUrl: String,
    var continueUrl: String = "",
    var state: KlarnaState = KlarnaState.SESSION_CREATING,
    var didReturnFromExternalApp: Boolean = false,
    var didSubmitPayment: Boolean = false,
    var didCompleteCallback: Boolean = false,
)
