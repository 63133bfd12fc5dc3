/*
 * Stand-in for the Klarna mobile SDK, which no package registry serves.
 * KlarnaPaymentViewCallback receives the events of a KlarnaPaymentView, always on the main thread.
 */
package com.klarna.mobile.sdk.api.payments

interface KlarnaPaymentViewCallback {
    fun onInitialized(view: KlarnaPaymentView)

    fun onLoaded(view: KlarnaPaymentView)

    fun onLoadPaymentReview(view: KlarnaPaymentView, hasPaymentReview: Boolean)

    fun onAuthorized(
        view: KlarnaPaymentView,
        approved: Boolean,
        authToken: String?,
        finalizeRequired: Boolean?,
    )

    fun onReauthorized(view: KlarnaPaymentView, approved: Boolean, authToken: String?)

    fun onFinalized(view: KlarnaPaymentView, approved: Boolean, finalizedToken: String?)

    fun onErrorOccurred(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError)
}
