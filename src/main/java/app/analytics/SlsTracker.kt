/*
 * Sends analytics events as a JSON array holding one record, posted asynchronously to the session
 * context's base URL. sessionContext must be set before any event is tracked; until then every
 * call is dropped without logging. orderContext is optional and read afresh on each call. The
 * named track methods only assemble an ext map and pass it to trackEvent, which builds the record
 * with PaymentSlsEventBuilder, optionally logs it and enqueues the HTTP call. The context and
 * debug fields are volatile, so a write on one thread is seen by senders on another.
 */
package app.analytics

import app.logging.LogSanitizer
import com.soltelio.payment.logger.PaymentLog
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * SLS 异步批量打点（`/riskgo-plus/v1/bury/asyncBatchSave`）。
 */
object SlsTracker {

    /**
     * Written into every record by PaymentSlsEventBuilder; the platform and OS values also serve
     * as defaults for the session context fields.
     */
    internal const val SERVICE_KEY = "acquirer-android-payment"
    internal const val EVENT_TYPE = "portal"
    internal const val DEVICE_PLATFORM = "Android"
    internal const val DEVICE_OS = "Android"
    private const val API_ERROR_EVENT = "api_request_error"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    @Volatile
    internal var sessionContext: PaymentSlsSessionContext? = null

    @Volatile
    internal var orderContext: PaymentSlsOrderContext? = null

    @Volatile
    internal var debugEnabled: Boolean = false

    /**
     * Built when the first event is sent and then shared by all later calls, with 10-second
     * connect, write and read timeouts.
     */
    private val httpClient: OkHttpClient by lazy {
        createHttpClient()
    }

    internal fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 打点接口。
     */
    fun trackEvent(tagId: String, ext: Map<String, Any?>) {
        // Reading the volatile field once keeps the whole call on one context even if it is
        // replaced meanwhile.
        val currentContext = sessionContext ?: return
        // A failure while building the record, serializing it or forming the request, such as a
        // malformed base URL, is logged as a warning and swallowed; results of the network call
        // arrive later in TrackingCallback.
        runCatching {
            val eventBuilder = PaymentSlsEventBuilder(currentContext)
            val event = eventBuilder.buildEvent(tagId, orderContext, ext)
            // Wrapped in a one-element list so the body is a JSON array, e.g.
            // [{"serviceKey":...,"ext":"{...}"}].
            val bodyJson = eventBuilder.gson.toJson(listOf(event))
            val request = Request.Builder()
                .url("${currentContext.baseUrl}/riskgo-plus/v1/bury/asyncBatchSave")
                .post(bodyJson.toRequestBody(jsonMediaType))
                .build()
            logRequest(request, bodyJson)
            httpClient.newCall(request).enqueue(TrackingCallback(tagId))
        }.onFailure {
            PaymentLog.w("SLS track skipped for $tagId: ${it.message}")
        }
    }

    /**
     * 便捷方法：上报 API 错误。
     */
    fun trackApiError(
        apiName: String,
        errorType: String,
        message: String?,
        httpCode: Int? = null,
        ext: Map<String, Any?> = emptyMap(),
        costTime: Long? = null,
    ) {
        // Keys go in the order apiName, errorType, then message ("" when null), then httpCode and
        // costTime only when given; caller ext goes last and replaces any of these keys it
        // repeats.
        val errorExt = linkedMapOf<String, Any?>()
            .apply {
                putAll(
                    linkedMapOf(
                        "apiName" to apiName,
                        "errorType" to errorType,
                        "message" to (message ?: "")
                    )
                )
                httpCode?.let { put("httpCode", it) }
                costTime?.let { put("costTime", it) }
                putAll(ext)
            }
        trackEvent(API_ERROR_EVENT, errorExt)
    }

    /**
     * Logs only when debugEnabled is set, with the body passed through LogSanitizer.sanitizeJson.
     */
    internal fun logRequest(request: Request, body: String) {
        if (!debugEnabled) {
            return
        }
        PaymentLog.d(
            buildString {
                appendLine("SLS HTTP Request")
                appendLine("${request.method} ${request.url}")
                appendLine("Body:")
                append(LogSanitizer.sanitizeJson(body))
            }
        )
    }

    /**
     * A null payment method is sent as an empty string.
     */
    fun trackPaySubmit(paymentMethod: String?, source: String) {
        val prop = linkedMapOf<String, Any?>()
            .apply {
                putAll(
                    mapOf(
                        "paymentMethod" to (paymentMethod.orEmpty()),
                        "source" to source
                    )
                )
            }
        trackEvent("pay_submit", prop)
    }

    /**
     * Unlike the other pay events, paymentMethod is passed through as is, so a null value appears
     * as JSON null.
     */
    fun trackPayMethodSelect(selectPayType: String, paymentMethod: String?, source: String) {
        val prop = linkedMapOf<String, Any?>()
            .apply {
                putAll(
                    mapOf(
                        "selectPayType" to selectPayType,
                        "paymentMethod" to paymentMethod,
                        "source" to source
                    )
                )
            }
        trackEvent("pay_method_select", prop)
    }

    fun trackPaySuccess(paymentMethod: String?, source: String, status: String, message: String?) {
        val prop = linkedMapOf<String, Any?>()
            .apply {
                putAll(
                    mapOf(
                        "paymentMethod" to (paymentMethod.orEmpty()),
                        "source" to source,
                        "status" to status
                    )
                )
                // The message key is omitted when the message is null or blank.
                if (!message.isNullOrBlank()) {
                    put("message", message)
                }
            }
        trackEvent("pay_success", prop)
    }

    fun trackPayFail(paymentMethod: String?, source: String, status: String, message: String?, stage: String) {
        val prop = linkedMapOf<String, Any?>()
            .apply {
                putAll(
                    mapOf(
                        "paymentMethod" to (paymentMethod.orEmpty()),
                        "source" to source
                    )
                )
                // Each optional field is added only when it is non-blank, e.g. an empty stage
                // leaves the stage key out.
                if (status.isNotBlank()) {
                    put("status", status)
                }
                if (!message.isNullOrBlank()) {
                    put("message", message)
                }
                if (stage.isNotBlank()) {
                    put("stage", stage)
                }
            }
        trackEvent("pay_fail", prop)
    }

}
