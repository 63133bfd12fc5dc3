/*
 * Holds card fields as nullable strings defaulting to null, so callers set only those they have.
 */
package com.soltelio.payment.data.model

data class CipherCardInfo(
    val cardToken: String? = null,
    val cardBrand: String? = null,
    val cardNumber: String? = null,
    val cardCvv: String? = null,
    val cardExpireMonth: String? = null,
    val cardExpireYear: String? = null,
    val pin: String? = null,
    val bin: String? = null,
    val cardId: String? = null,
)
