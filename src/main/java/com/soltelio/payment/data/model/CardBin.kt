/*
 * Pairs a card BIN string with a token; either may be null.
 */
package com.soltelio.payment.data.model

data class CardBin(
    val cardBin: String?,
    val token: String?

)
