/*
 * A generic reply envelope with a numeric code, plus a nullable payload and message.
 */
package com.soltelio.payment.data.model

data class ApiResponse<out T>(
    val code: Int,
    val data: T?,
    val msg: String?
)
