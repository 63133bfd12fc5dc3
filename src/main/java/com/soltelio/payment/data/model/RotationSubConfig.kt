/*
 * Gson model of one rotation setting.
 */
package com.soltelio.payment.data.model

import com.google.gson.annotations.SerializedName

data class RotationSubConfig(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("num")
    val num: Any? = null,
    @SerializedName("interval")
    val interval: Any? = null
)
