/*
 * Holds extra order fields; SerializedName fixes the Gson JSON keys, so renaming the properties
 * keeps the wire format.
 */
package com.soltelio.payment.data.model

import com.google.gson.annotations.SerializedName

data class CashierOrderExtend(
    //订单描述
    @SerializedName("description")
    val description: String? = null,
    //订单模式
    @SerializedName("scenarioTags")
    val scenarioTags: String? = null,
)
