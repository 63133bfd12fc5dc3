package com.soltelio.payment.data.model

import java.math.BigDecimal

/**
 * Pay Response Data
 *
 */
data class PayResponseData(
  val accId: String?,
  val amount: BigDecimal?,
  val channel: String?,
  val checkoutType: String?,
  val clientId: String?,
  val code: String?,
  val description: String?,
  val currency: String?,
  val exchangedCurrency: String?,
  val exchangedAmount: BigDecimal?,
  val merchantTransactionId: String?,
  val language: String?,
  val notificationUrl: String?,
  val outFlowId: String?,
  val paymentBrand: String?,
  val paymentType: String?,
  val shopperResultUrl: String?,
  val status: String?,
  val token: String?,
  val transactionId: String?,
  val transactionTime: String?,
  val isQrPayment: Boolean?,
  val qrCode: String?,
  val paymentCode: String?,
  val qrCodeImgUrl: String?,
  val localPayPageFormParams: Map<String, Any>?,
  val localPayPageFormAction: String?,
  val localPayPageFormMethod: String?,
  val sdkMessage: String?,
  val isNeedRedirect: Boolean?,
  val redirectUrl: String?,
  val threeDRedirectUrl: String?,
  val transferPageUrl: String?,
  val transactionStatus: String?,
  val expireTime: String?,
  val nativeContinueInfo: NativeContinueInfo?
)
