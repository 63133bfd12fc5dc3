/*
 * Models the three ways a payment can end, so a when over PaymentResult must cover each one.
 */
package com.soltelio.payment

sealed class PaymentResult {

    /**
     * Carries the status string reported for a finished payment.
     */
    data class Completed(val status: String): PaymentResult()

    /**
     * Represents a canceled payment.
     */
    object Canceled : PaymentResult()

    /**
     * Represents a failed payment.
     * @param error The exception that caused the failure.
     */
    data class Failed(val error: Throwable) : PaymentResult()
}
