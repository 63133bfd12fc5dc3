/*
 * Wraps the Google Pay Wallet client for one payment sheet fragment, using the production
 * environment only for ONLINE, ONLINE_SG and ONLINE_US and the test environment otherwise. registerLauncher
 * has to run before the fragment is started, as AndroidX requires for activity result launchers,
 * and setup comes after it. setup stores the token and message callbacks, checks readiness to show
 * or hide the button, and wires the click. On click a PaymentDataRequest is built from
 * GooglePayRequestBuilder, the loadPaymentData task goes to the launcher, and handleTaskResult
 * turns the activity result into either a token through onToken or a text through onMessage.
 */
package app.environmentmap

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import app.analytics.SlsTracker
import app.logging.LogSanitizer
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import com.google.android.gms.wallet.contract.ApiTaskResult
import com.google.android.gms.wallet.contract.TaskResultContracts
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.data.model.GetOrderInfoData
import com.soltelio.payment.logger.PaymentLog
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import payment.sheet.PaymentSheetFragment

internal class GooglePayPayment(
    private val fragment: PaymentSheetFragment,
    environment: Environment,
) {
    private val paymentsClient: PaymentsClient =
        Wallet.getPaymentsClient(
            fragment.requireContext(),
            Wallet.WalletOptions.Builder()
                .setEnvironment(
                    when (environment) {
                        Environment.ONLINE,
                        Environment.ONLINE_SG,
                        Environment.ONLINE_US -> WalletConstants.ENVIRONMENT_PRODUCTION
                        else -> WalletConstants.ENVIRONMENT_TEST
                    },
                )
                .build(),
        )
    /**
     * Null until registerLauncher runs; while it is null, onPayClick reports a start failure
     * instead of launching.
     */
    private var resultLauncher: ActivityResultLauncher<Task<PaymentData>>? = null
    /**
     * Both start as no-ops and are replaced by setup; handleTaskResult reads them only when a
     * result arrives, so the callbacks from the latest setup call receive it.
     */
    private var onTokenCallback: (String) -> Unit = {}
    private var onMessageCallback: (String) -> Unit = {}

    companion object {
        /**
         * Reads paymentMethodData.tokenizationData.token from the PaymentData JSON. Null data,
         * blank JSON, or a missing key or wrong type all end as a failure Result instead of
         * throwing, and the token is only ever logged in masked form.
         */
        private fun parseToken(data: PaymentData?): Result<String> {
            if (data == null) return Result.failure(IllegalStateException("PaymentData 为空"))
            val json = data.toJson()
            if (json.isBlank()) return Result.failure(IllegalStateException("PaymentData 序列化失败"))
            return try {
                val token = JSONObject(json)
                    .getJSONObject("paymentMethodData")
                    .getJSONObject("tokenizationData")
                    .getString("token")
                PaymentLog.d("Google Pay token: ${LogSanitizer.maskValue(token)}")
                Result.success(token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

        /**
         * Reports a caught exception as an analytics event keyed by function name and exception
         * class name; a null message is sent as an empty string.
         */
        private fun trackFunctionCatch(functionName: String, throwable: Throwable) {
            SlsTracker.trackEvent(
                "key_function_catch",
                linkedMapOf(
                    "functionName" to functionName,
                    "exceptionType" to throwable.javaClass.simpleName,
                    "message" to (throwable.message ?: ""),
                ),
            )
        }

        /**
         * For example, code 8 with a null message becomes "Error code: 8, Message: unknown"; that
         * same text is tracked as an API error, logged, and passed to onMessage with a prefix.
         */
        private fun reportLoadError(
            statusCode: Int,
            message: String?,
            onMessage: (String) -> Unit
        ) {
            val description =
                String.format(Locale.getDefault(), "Error code: %d, Message: %s", statusCode, message ?: "unknown")
            SlsTracker.trackApiError(
                "googlePay",
                "sdk_status",
                description,
                null,
                mapOf("statusCode" to statusCode),
                null,
            )
            PaymentLog.e("loadPaymentData failed: $description")
            onMessage("Google Pay 失败: $description")
        }

        private fun handleTaskResult(
            payment: GooglePayPayment,
            result: ApiTaskResult<PaymentData>
        ) {
            // Only SUCCESS tries to read a token. DEVELOPER_ERROR keeps the SDK's own message,
            // CANCELED is reported as a user cancel without tracking, and every other code is
            // tracked with a fixed message in place of the SDK one.
            when (result.status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    parseToken(result.result)
                        .onSuccess(payment.onTokenCallback)
                        .onFailure { error ->
                            trackFunctionCatch("GooglePayPayment.parseToken", error)
                            payment.onMessageCallback("Google Pay 失败: ${error.message}")
                        }
                }

                CommonStatusCodes.DEVELOPER_ERROR -> {
                    reportLoadError(result.status.statusCode, result.status.statusMessage, payment.onMessageCallback)
                }

                CommonStatusCodes.CANCELED -> {
                    payment.onMessageCallback("用户取消")
                }

                else -> {
                    reportLoadError(
                        result.status.statusCode,
                        "Unexpected non API exception when trying to deliver the task result.",
                        payment.onMessageCallback,
                    )
                }
            }
        }

        private fun onReadyToPayResult(
            button: PayButton,
            onMessage: (String) -> Unit,
            task: Task<Boolean>
        ) {
            // A failed task counts as not ready, just like a successful false; in that case the
            // button is hidden rather than disabled.
            val ready = task.isSuccessful && task.result == true
            button.visibility = if (ready) View.VISIBLE else View.GONE
            onMessage(if (ready) "Google Pay 可用" else "Google Pay 不可用")
        }

        private fun onPayClick(
            requestBuilder: GooglePayRequestBuilder,
            onMessage: (String) -> Unit,
            payment: GooglePayPayment,
            view: View
        ) {
            // The run block returns null as soon as any builder part is null, and a JSONException
            // thrown while building also becomes null, so both cases end in the same
            // incomplete-configuration message.
            val paymentDataRequestJson = try {
                run {
                    val methods = requestBuilder.createAllowedPaymentMethods() ?: return@run null
                    val txInfo = requestBuilder.createTransactionInfo() ?: return@run null
                    val merchantInfo = requestBuilder.createMerchantInfo() ?: return@run null
                    JSONObject()
                        .apply {
                            put("apiVersion", 2)
                            put("apiVersionMinor", 0)
                            put("allowedPaymentMethods", methods)
                            put("transactionInfo", txInfo)
                            put("merchantInfo", merchantInfo)
                        }
                }
            } catch (error: JSONException) {
                trackFunctionCatch("GooglePayRequestBuilder.createPaymentDataRequest", error)
                null
            }
            if (paymentDataRequestJson == null) {
                onMessage("Google Pay 配置不完整")
                return
            }
            val request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
            val task = payment.paymentsClient.loadPaymentData(request)
            val launcher = payment.resultLauncher
            if (launcher == null) {
                onMessage("Google Pay 启动失败")
                return
            }
            // The completed task, successful or not, is passed to the launcher, which delivers an
            // ApiTaskResult to handleTaskResult through the callback registered in
            // registerLauncher.
            task.addOnCompleteListener { completedTask -> launcher.launch(completedTask) }
        }
    }

    fun registerLauncher() {
        // A second call keeps the first launcher, so results keep routing through this instance's
        // handleTaskResult.
        if (resultLauncher != null) return
        resultLauncher = fragment.registerForActivityResult(TaskResultContracts.GetPaymentDataResult()) { result ->
            handleTaskResult(this, result)
        }
    }

    fun setup(
        button: PayButton,
        data: GetOrderInfoData,
        onToken: (String) -> Unit,
        onMessage: (String) -> Unit
    ) {
        // The callbacks are stored first so that the failure messages later in this method and all
        // async results go to them.
        onTokenCallback = onToken
        onMessageCallback = onMessage
        val requestBuilder = GooglePayRequestBuilder(data)
        // Without allowed methods the button is hidden and is never initialized or given a click
        // handler.
        val allowedPaymentMethods = requestBuilder.createAllowedPaymentMethods()
        if (allowedPaymentMethods == null) {
            button.visibility = View.GONE
            onMessage("Google Pay 配置不完整")
            return
        }
        button.initialize(
            ButtonOptions.newBuilder()
                .setAllowedPaymentMethods(allowedPaymentMethods.toString())
                .build(),
        )
        // The readiness request lists only the card method, while the click request uses the full
        // list of allowed methods.
        val isReadyToPayRequestJson = try {
            JSONObject()
                .apply {
                    put("apiVersion", 2)
                    put("apiVersionMinor", 0)
                    put(
                        "allowedPaymentMethods",
                        JSONArray().put(requestBuilder.createCardPaymentMethod()),
                    )
                }
        } catch (error: JSONException) {
            trackFunctionCatch("GooglePayRequestBuilder.createIsReadyToPayRequest", error)
            null
        }
        if (isReadyToPayRequestJson == null) {
            button.visibility = View.GONE
            onMessage("Google Pay 配置异常")
            return
        }
        val isReadyToPayRequest = IsReadyToPayRequest.fromJson(isReadyToPayRequestJson.toString())
        // Button visibility is settled asynchronously and stays as it was until this task
        // completes.
        paymentsClient
            .isReadyToPay(isReadyToPayRequest)
            .addOnCompleteListener { task ->
                onReadyToPayResult(button, onMessage, task)
            }
        // The click handler reuses this requestBuilder, so each payment request is built from the
        // order data passed to this setup call.
        button.setOnClickListener { view -> onPayClick(requestBuilder, onMessage, this, view) }
    }
}
