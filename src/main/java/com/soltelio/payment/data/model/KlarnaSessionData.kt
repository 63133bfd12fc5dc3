package com.soltelio.payment.data.model

import com.google.gson.JsonElement

/**
 * 클라나 세션 데이터
 */
data class KlarnaSessionData(
    val sessionId: String?,
    val clientToken: String?,
    val displayInfo: JsonElement? = null,
)
