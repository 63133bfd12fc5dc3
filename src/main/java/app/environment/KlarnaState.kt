/*
 * Twelve states; the payment sheet sets FAILED when a Klarna session or payment fails.
 */
package app.environment

/**
 * Klarna 会话在支付流程中的状态。
 */
enum class KlarnaState {
    SESSION_CREATING,
    SESSION_READY,
    INITIALIZED,
    AUTHORIZING,
    AUTHORIZED,
    PAYMENT_SUBMITTING,
    RETURNED_TO_APP,
    SUCCESS,
    PROCESSING,
    CANCELLED,
    REJECTED,
    FAILED
}
