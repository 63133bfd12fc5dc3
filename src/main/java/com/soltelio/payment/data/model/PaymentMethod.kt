/*
 * Describes a payment method as a type string plus optional Google Pay data.
 */
package com.soltelio.payment.data.model

data class PaymentMethod(
    val type: String? = null,
    val googlePay: GooglePayInfo? = null
)
