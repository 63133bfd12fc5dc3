/*
 * Stand-in for the Klarna mobile SDK, which no package registry serves. KlarnaPaymentsSDKError is
 * the error the stand-in KlarnaPaymentView reports through onErrorOccurred.
 */
package com.klarna.mobile.sdk.api.payments

/**
 * A fatal error means the view cannot be used any more; a non-fatal one only failed the call
 * that reported it.
 */
data class KlarnaPaymentsSDKError(
    val name: String,
    val message: String,
    val isFatal: Boolean,
)
