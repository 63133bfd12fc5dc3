/*
 * Logs each request and its response, with headers, body and elapsed time, through PaymentLog at
 * debug level. Each message passes through LogSanitizer's JSON, URL and header sanitizers, in that
 * order, before it is written. A call that throws is reported to SlsTracker, logged as an error
 * and rethrown. A response body that is logged is read fully into memory and replaced by a copy,
 * so later code can still read it.
 */
package app.http

import app.analytics.SlsTracker
import app.logging.LogSanitizer
import com.soltelio.payment.logger.PaymentLog
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.util.concurrent.TimeUnit

internal class HttpLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The timer starts before logRequest, so durationMillis also includes the time spent
        // logging the request.
        val startedAt = System.nanoTime()
        logRequest(request)
        val response = try {
            chain.proceed(request)
        } catch (throwable: Exception) {
            // Only Exception subclasses are caught here; the URL and method are added to the
            // event, and the same exception is rethrown, so callers see the original failure.
            val ext = mapOf(
                "url" to request.url.toString(),
                "method" to request.method,
            )
            SlsTracker.trackEvent(
                "key_function_catch",
                linkedMapOf(
                    "functionName" to "HttpLogInterceptor.intercept",
                    "exceptionType" to throwable.javaClass.simpleName,
                    "message" to (throwable.message ?: ""),
                ).apply { putAll(ext) },
            )
            PaymentLog.e(
                "HTTP Response failed: ${request.method} ${LogSanitizer.sanitizeUrl(request.url.toString())}",
                throwable,
            )
            throw throwable
        }
        return logResponse(
            response = response,
            durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt),
        )
    }

    private companion object {
        fun logRequest(request: Request) {
            val message = StringBuilder()
            message.appendLine("HTTP Request")
            message.appendLine("${request.method} ${request.url}")

            val headers = request.headers
            if (headers.size == 0) {
                message.appendLine("Headers: (empty)")
            } else {
                message.appendLine("Headers:")
                repeat(headers.size) { index ->
                    message.appendLine("${headers.name(index)}: ${headers.value(index)}")
                }
            }

            val requestBody = request.body
            when {
                requestBody == null -> message.appendLine("Body: (empty)")
                // Skipped because a one-shot body can be written only once, and writing a duplex
                // body here would consume data the call needs.
                requestBody.isDuplex() || requestBody.isOneShot() -> {
                    message.appendLine("Body: (omitted, duplex or one-shot)")
                }
                // With no Content-Encoding header the let yields null, which is not true, so the
                // body is logged; only encodings other than identity or gzip, such as br, are
                // omitted.
                request.headers["Content-Encoding"]?.let { encoding ->
                    !encoding.equals("identity", ignoreCase = true) &&
                        !encoding.equals("gzip", ignoreCase = true)
                } == true -> {
                    message.appendLine("Body: (omitted, encoded body)")
                }
                else -> {
                    // The body is copied into a Buffer and decoded with the content type's
                    // charset, or UTF-8 when none is given.
                    val buffer = Buffer()
                    requestBody.writeTo(buffer)
                    val charset = requestBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    message.appendLine("Body:")
                    message.appendLine(buffer.readString(charset))
                }
            }

            // trimEnd drops the newline that the last appendLine leaves before the message is
            // sanitized.
            PaymentLog.d(
                LogSanitizer.sanitizeHeaders(LogSanitizer.sanitizeUrl(LogSanitizer.sanitizeJson(message.toString().trimEnd()))),
            )
        }

        fun logResponse(
            response: Response,
            durationMillis: Long,
        ): Response {
            val message = StringBuilder()
            message.appendLine("HTTP Response")
            message.appendLine(
                "${response.code} ${response.message} (${durationMillis}ms) ${response.request.url}",
            )

            val headers = response.headers
            if (headers.size == 0) {
                message.appendLine("Headers: (empty)")
            } else {
                message.appendLine("Headers:")
                repeat(headers.size) { index ->
                    message.appendLine("${headers.name(index)}: ${headers.value(index)}")
                }
            }

            val responseBody = response.body
            // A null body is logged and the response returned as it is.
            if (responseBody == null) {
                message.appendLine("Body: (empty)")
                PaymentLog.d(
                    LogSanitizer.sanitizeHeaders(LogSanitizer.sanitizeUrl(LogSanitizer.sanitizeJson(message.toString().trimEnd()))),
                )
                return response
            }

            // The != false check treats a missing Content-Encoding as readable: no header,
            // identity or gzip give true and the body is read, while br gives false and the body
            // is left untouched.
            return if (
                response.headers["Content-Encoding"]?.let { encoding ->
                    encoding.equals("identity", ignoreCase = true) ||
                        encoding.equals("gzip", ignoreCase = true)
                } != false
            ) {
                val mediaType = responseBody.contentType()
                val bodyBytes = responseBody.bytes()
                val bodyString = String(
                    bytes = bodyBytes,
                    charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8,
                )
                message.appendLine("Body:")
                message.appendLine(bodyString)
                PaymentLog.d(
                    LogSanitizer.sanitizeHeaders(LogSanitizer.sanitizeUrl(LogSanitizer.sanitizeJson(message.toString().trimEnd()))),
                )
                // The original body has been consumed, so hand on a copy of its bytes.
                response.newBuilder()
                    .body(bodyBytes.toResponseBody(mediaType))
                    .build()
            } else {
                message.appendLine("Body: (omitted, encoded body)")
                PaymentLog.d(
                    LogSanitizer.sanitizeHeaders(LogSanitizer.sanitizeUrl(LogSanitizer.sanitizeJson(message.toString().trimEnd()))),
                )
                // Encoded bodies are never read, so the original response is returned.
                response
            }
        }
    }
}
