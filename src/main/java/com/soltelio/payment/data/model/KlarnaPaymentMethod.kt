/*
 * Builds the request-body map for a Klarna payment method, always including type and channel code
 * and adding the optional fields only when they hold a value.
 */
package com.soltelio.payment.data.model

/**
 * 클라나 결제 수단 정보
 */
data class KlarnaPaymentMethod(
    val type: String = "Klarna",
    val cashierApmChannelCode: String,
    val nativePayment: Boolean? = true,
    val klarnaSessionId: String? = null,
    val klarnaClientToken: String? = null,
) {
    /**
     * 결제 수단 정보를 요청 본문으로 변환
     */
    fun toBody(): Map<String, Any> {
        val body = mutableMapOf<String, Any>(
            "type" to type,
            "cashierApmChannelCode" to cashierApmChannelCode
        )
        
        // nativePayment defaults to true, so this key appears unless a caller passes null
        // explicitly.
        nativePayment?.let { body["nativePayment"] = it }
        // Null and blank ids are both dropped, so a session id of "   " never reaches the body;
        // the token line below follows the same rule.
        klarnaSessionId?.takeIf { it.isNotBlank() }?.let { body["klarnaSessionId"] = it }
        klarnaClientToken?.takeIf { it.isNotBlank() }?.let { body["klarnaClientToken"] = it }
        
        return body
    }
}
