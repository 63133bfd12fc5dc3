/*
 * Gson model holding the normal and qr rotation sub-configurations.
 */
package com.soltelio.payment.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing JSON keys leave the matching field null.
 */
data class RotationConfig(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("normal")
    val normal: RotationSubConfig? = null,
    @SerializedName("qr")
    val qr: RotationSubConfig? = null
)
