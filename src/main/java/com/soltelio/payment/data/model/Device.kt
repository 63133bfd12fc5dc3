/*
 * Pairs two optional device strings, both null unless given.
 */
package com.soltelio.payment.data.model

data class Device(
    val fingerPrint: String? = null,
    val terminal: String? = null
)
