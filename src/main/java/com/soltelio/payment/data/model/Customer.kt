/*
 * The payer's name and contact fields sent with a payment; all nullable and null unless given.
 */
package com.soltelio.payment.data.model

data class Customer(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val phoneCode: String? = null,
)
