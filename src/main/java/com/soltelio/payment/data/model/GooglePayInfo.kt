/*
 * Holds three optional Google Pay strings, each null unless passed.
 */
package com.soltelio.payment.data.model

data class GooglePayInfo(
    val description: String? = null,
    val googleEncryptToken: String? = null,
    val googlePayTokenDecryptionData: String? = null
)
