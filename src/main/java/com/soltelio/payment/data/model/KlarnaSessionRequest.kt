package com.soltelio.payment.data.model

/**
 * 클라나 세션 요청 정보
 */
data class KlarnaSessionRequest(
    val token: String,
    val channelCode: String,
    val tradeCountry: String,
    val appReturnUrl: String,
)
