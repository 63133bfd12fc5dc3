/*
 * Collects every field of a Klarna payment request and flattens them into one map, nesting the
 * payment method's own filtered body map.
 */
package com.soltelio.payment.data.model

/**
 * 클라나 결제 파라미터
 */
data class KlarnaPaymentParam(
    val language: String,
    val channelCode: String,
    val device: Device,
    val localTransactionTime: String,
    val paymentMethod: KlarnaPaymentMethod,
    val requestId: String,
    val token: String,
    val tradeCountry: String,
) {
    /**
     * 결제 파라미터를 요청 본문으로 변환
     */
    fun toBody(): Map<String, Any> {
        // linkedMapOf keeps insertion order, so anything that iterates the map sees keys in this
        // listed order; device goes in as the Device object itself.
        return linkedMapOf(
            "language" to language,
            "channelCode" to channelCode,
            "device" to device,
            "localTransactionTime" to localTransactionTime,
            "paymentMethod" to paymentMethod.toBody(),
            "requestId" to requestId,
            "token" to token,
            "tradeCountry" to tradeCountry
        )
    }
}
