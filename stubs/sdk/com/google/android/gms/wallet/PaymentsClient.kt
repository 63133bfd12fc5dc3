/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. With no wallet on
 * the device, PaymentsClient answers like an account that cannot pay: isReadyToPay completes with
 * false and loadPaymentData fails with ApiException(CANCELED). Only tests may change that, through
 * the readyToPay and paymentDataJson hooks. The answers are already-completed Tasks.
 */
package com.google.android.gms.wallet

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Made by [Wallet.getPaymentsClient]; the context and options are kept but change no answer.
 */
class PaymentsClient internal constructor(
    private val context: Context,
    private val options: Wallet.WalletOptions,
) {
    /** Completes with the [readyToPay] hook's value at call time (false unless a test set it). */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(readyToPay)

    /**
     * Completes with PaymentData built from the [paymentDataJson] hook when a test has set it;
     * otherwise fails with ApiException(Status(CommonStatusCodes.CANCELED)), as when the payer
     * closes the sheet. A hook that is not a JSON object fails the task with that parse error.
     */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        val json = paymentDataJson
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        return try {
            Tasks.forResult(PaymentData.fromJson(json))
        } catch (e: IllegalArgumentException) {
            Tasks.forException(e)
        }
    }

    companion object {
        /**
         * Test-only hook: isReadyToPay answers this value. Only test code may set it; the SDK's
         * main code must never touch it.
         */
        @JvmStatic
        @Volatile
        var readyToPay: Boolean = false

        /**
         * Test-only hook: while non-null, loadPaymentData answers a PaymentData with this JSON
         * (for a token, paymentMethodData.tokenizationData.token). Only test code may set it; the
         * SDK's main code must never touch it.
         */
        @JvmStatic
        @Volatile
        var paymentDataJson: String? = null
    }
}
