/*
 * Pairs an encrypted payload with its key version; both default to null.
 */
package com.soltelio.payment.data.model

data class CipherTextInfo(
    val cashierEncryptedKeyVersion: String? = null,
    val encryptedPayload: String? = null,
)
