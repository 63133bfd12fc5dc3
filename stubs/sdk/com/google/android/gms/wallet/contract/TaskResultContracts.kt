/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. There is no wallet
 * activity here, so GetPaymentDataResult turns a completed loadPaymentData task straight into an
 * ApiTaskResult through getSynchronousResult: success gives SUCCESS with the PaymentData, an
 * ApiException gives its own status, a cancelled task CANCELED, and any other failure
 * INTERNAL_ERROR. A task still running falls back to createIntent/parseResult, which carry the
 * PaymentData JSON in an intent extra.
 */
package com.google.android.gms.wallet.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.PaymentData

object TaskResultContracts {
    class GetPaymentDataResult : ActivityResultContract<Task<PaymentData>, ApiTaskResult<PaymentData>>() {

        override fun getSynchronousResult(
            context: Context,
            input: Task<PaymentData>,
        ): SynchronousResult<ApiTaskResult<PaymentData>>? {
            if (!input.isComplete) return null
            return SynchronousResult(toResult(input))
        }

        /** Only reached for a task that is still running; the intent names the wallet action. */
        override fun createIntent(context: Context, input: Task<PaymentData>): Intent =
            Intent(ACTION_LOAD_PAYMENT_DATA).setPackage(context.packageName)

        /**
         * RESULT_OK with the JSON extra gives SUCCESS and the PaymentData, RESULT_CANCELED gives
         * CANCELED, and anything else INTERNAL_ERROR.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ApiTaskResult<PaymentData> {
            val json = intent?.getStringExtra(EXTRA_PAYMENT_DATA_JSON)
            return when {
                resultCode == Activity.RESULT_OK && json != null ->
                    runCatching { PaymentData.fromJson(json) }
                        .map { ApiTaskResult(it, Status(CommonStatusCodes.SUCCESS)) }
                        .getOrElse { ApiTaskResult(null, Status(CommonStatusCodes.INTERNAL_ERROR, it.message)) }
                resultCode == Activity.RESULT_CANCELED -> ApiTaskResult(null, Status(CommonStatusCodes.CANCELED))
                else -> ApiTaskResult(null, Status(CommonStatusCodes.INTERNAL_ERROR))
            }
        }

        private fun toResult(task: Task<PaymentData>): ApiTaskResult<PaymentData> {
            if (task.isCanceled) return ApiTaskResult(null, Status(CommonStatusCodes.CANCELED))
            if (task.isSuccessful) return ApiTaskResult(task.result, Status(CommonStatusCodes.SUCCESS))
            return when (val error = task.exception) {
                is ApiException -> ApiTaskResult(null, error.status)
                else -> ApiTaskResult(null, Status(CommonStatusCodes.INTERNAL_ERROR, error?.message))
            }
        }

        private companion object {
            const val ACTION_LOAD_PAYMENT_DATA = "com.google.android.gms.wallet.stub.LOAD_PAYMENT_DATA"
            const val EXTRA_PAYMENT_DATA_JSON = "com.google.android.gms.wallet.stub.PAYMENT_DATA_JSON"
        }
    }
}
