/*
 * Receives the final PaymentResult of a payment, whichever of its three outcomes it is.
 */
package com.soltelio.payment

interface PaymentResultCallback {

    /**
     * Called when the payment result is available.
     *
     * @param result  the result of the payment.
     */
    fun onPaymentResult(result: PaymentResult)
}
