/*
 * Describes one card BIN lookup entry, holding issuer, brand, country and exchange details. Every
 * field is nullable and defaults to null, so an instance can be built from any subset of values.
 */
package com.soltelio.payment.data.model

data class CardBinData(
    val bank: String? = null,
    val bin: Long? = null,
    val brand: String? = null,
    val cardBinExchangeResultDTO: CardBinExchangeResultDTO? = null,
    val countryChineseName: String? = null,
    val isoa2: String? = null,
    val isoa3: String? = null,
    val isocountry: String? = null,
    val isonumber: Int? = null,
    val level: String? = null,
    val originalBrand: String? = null,
    val phone: String? = null,
    val type: String? = null,
    val www: String? = null,
)
