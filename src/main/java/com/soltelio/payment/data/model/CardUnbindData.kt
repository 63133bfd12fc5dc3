/*
 * Carries an unbind status string, which is null when absent.
 */
package com.soltelio.payment.data.model

data class CardUnbindData(
    val status: String? = null
)
