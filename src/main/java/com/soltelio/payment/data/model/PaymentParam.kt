/*
 * Collects the fields of one payment request, each nullable and defaulting to null.
 */
package com.soltelio.payment.data.model

/**
 * Every default is null, so named arguments may set any subset; unlike the extension models, this
 * class is not Parcelable.
 */
data class PaymentParam(
    val language: String? = null,
    val billingAddress: BillingAddress? = null,
    val browserInfo: BrowserInfo? = null,
    val cipherTextInfo: CipherTextInfo? = null,
    val createToken: String? = null,
    val customer: Customer? = null,
    val device: Device? = null,
    val localTransactionTime: String? = null,
    val paymentMethod: PaymentMethod? = null,
    val requestId: String? = null,
    val token: String? = null,
    val tradeCountry: String? = null
)
