/*
 * Four failure steps, from creating the view to the SDK callback.
 */
package app.environment

/**
 * Klarna 失败发生的步骤。
 */
enum class KlarnaAction {
    VIEW_CREATE,
    VIEW_INITIALIZE,
    AUTHORIZE_START,
    SDK_CALLBACK
}
