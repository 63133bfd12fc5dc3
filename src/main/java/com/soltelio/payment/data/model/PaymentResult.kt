/*
 * Holds one payment result as read from JSON, with each property bound to its JSON key by the
 * SerializedName annotation, so Kotlin names may change but the keys may not. Every value is
 * nullable and defaults to null, so a key that is absent leaves its property null rather than
 * failing. Amounts and times stay as raw strings, and four nested objects carry the grouped parts
 * of the result.
 */
package com.soltelio.payment.data.model

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin on the JVM also emits a no-argument
 * constructor, which Gson can call before it fills fields reflectively. The data class adds
 * equals, hashCode and copy over all listed properties.
 */
data class PaymentResult(
    @SerializedName("status") val status: String? = null,
    @SerializedName("accId") val accId: String? = null,
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("channel") val channel: String? = null,
    @SerializedName("checkoutType") val checkoutType: String? = null,
    @SerializedName("clientId") val clientId: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("desensitizedCardNo") val desensitizedCardNo: String? = null,
    @SerializedName("exchangedAmount") val exchangedAmount: String? = null,
    @SerializedName("exchangedCurrency") val exchangedCurrency: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("merchantTransactionId") val merchantTransactionId: String? = null,
    @SerializedName("notificationUrl") val notificationUrl: String? = null,
    @SerializedName("outFlowId") val outFlowId: String? = null,
    @SerializedName("paymentBrand") val paymentBrand: String? = null,
    @SerializedName("paymentType") val paymentType: String? = null,
    @SerializedName("shopperCancelUrl") val shopperCancelUrl: String? = null,
    @SerializedName("shopperResultUrl") val shopperResultUrl: String? = null,
    @SerializedName("showPaymentBrand") val showPaymentBrand: Any? = null,
    @SerializedName("threeDSecure") val threeDSecure: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("transactionId") val transactionId: String? = null,
    @SerializedName("transactionTime") val transactionTime: String? = null,
    @SerializedName("rotationConfig") val rotationConfig: RotationConfig? = null,
    @SerializedName("cashierOrderExtend") val cashierOrderExtend: CashierOrderExtend? = null,
    @SerializedName("discountDetail") val discountDetail: DiscountDetail? = null,
    @SerializedName("storeCustomizeInfo") val storeCustomizeInfo: StoreCustomizeInfo? = null,
)
