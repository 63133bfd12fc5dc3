/*
 * Describes one discount with optional string fields that Gson fills from matching JSON keys.
 */
package com.soltelio.payment.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts stay strings; a missing key leaves null.
 */
data class DiscountDetail(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("discountNote")
    val discountNote: String? = null,
    @SerializedName("discountAmount")
    val discountAmount: String? = null,
    @SerializedName("costAmount")
    val costAmount: String? = null,
    @SerializedName("discountCurrency")
    val discountCurrency: String? = null,
)
