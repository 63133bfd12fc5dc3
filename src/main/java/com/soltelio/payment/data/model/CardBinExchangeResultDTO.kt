/*
 * Currency-exchange details for a card BIN; every field is nullable and defaults to null.
 */
package com.soltelio.payment.data.model

data class CardBinExchangeResultDTO(
    val description: String? = null,
    val canExchange: Boolean? = null,
    val cardBinCurrency: String? = null,
    val defaultExchange: Boolean? = null
)
