/*
 * Turns three required Klarna session values into a request body map.
 */
package com.soltelio.payment.data.model

data class KlarnaNativeContinueRequest(
    val sessionId: String,
    val authorizationToken: String,
    val clientToken: String
) {
    fun toBody(): Map<String, Any> {
        // linkedMapOf keeps keys in the order written, and approved is always true.
        return linkedMapOf(
            "sessionId" to sessionId,
            "authorizationToken" to authorizationToken,
            "approved" to true,
            "clientToken" to clientToken
        )
    }
}
