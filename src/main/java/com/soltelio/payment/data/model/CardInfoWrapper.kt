/*
 * Wraps a nullable CipherCardInfo under the field name cardInfo.
 */
package com.soltelio.payment.data.model

data class CardInfoWrapper(
    val cardInfo: CipherCardInfo?
)
