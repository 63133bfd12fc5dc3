/*
 * Wraps BIN entries; the list defaults to empty but may be null.
 */
package com.soltelio.payment.data.model

data class CardBinResponse(
    val cardBinList: List<CardBinData>? = emptyList(),

)
