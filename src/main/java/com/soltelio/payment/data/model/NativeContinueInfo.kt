package com.soltelio.payment.data.model

/**
 * 네이티브 결제 계속 진행 가능 여부와 URL
 */
data class NativeContinueInfo(
    val continueAvailable: Boolean? = null,
    val continueUrl: String? = null,
)
