/*
 * Holds the single pending Klarna session and its callback, so a return URL arriving from outside
 * the payment flow can be routed back to that session. Reads and writes of pendingContext and
 * callback happen under lock, while the callback itself runs later on the main thread, outside the
 * lock. buildReturnUrl produces the URL form that matchesReturnUrl accepts, and unbind clears both
 * fields when the flow ends.
 */
package app.environment

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.soltelio.payment.logger.PaymentLog

/**
 * Bridges in-app return URLs to the pending Klarna session context.
 * 将应用内 return URL 映射到待恢复的 Klarna 会话上下文。
 */
object KlarnaReturnUrlHandler {
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val lock: Any = Any()
    var pendingContext: KlarnaPendingContext? = null
    var callback: ((String) -> Unit)? = null

    fun unbind(context: KlarnaPendingContext?) {
        synchronized(lock) {
            // A null argument clears both fields unconditionally. Otherwise data-class equality is
            // used, so only a context equal in every field releases the binding.
            if (context == null || pendingContext == context) {
                pendingContext = null
                callback = null
            }
        }
    }

    fun buildReturnUrl(urlScheme: String?): String? {
        val scheme = urlScheme.orEmpty()
            .trim()
            .removeSuffix("://")
            .removeSuffix(":")
            .lowercase()
        if (scheme.isBlank()) return null
        return Uri.Builder()
            .scheme(scheme)
            .authority("payment-sdk")
            .path("return")
            .build()
            .toString()
    }

    fun handleReturnUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val handler: ((String) -> Unit)
        synchronized(lock) {
            val current = pendingContext ?: return false
            if (current.provider != "Klarna") {
                return false
            }
            if (!matchesReturnUrl(url, current.appReturnUrl)) {
                return false
            }
            // Mark external return before the callback is posted.
            current.didReturnFromExternalApp = true
            current.state = KlarnaState.RETURNED_TO_APP
            // With no bound callback this returns false, although the context has already been
            // marked as returned.
            handler = callback ?: return false
        }
        PaymentLog.d("Klarna return URL received")
        mainHandler.post { deliverReturnUrl(handler, url) }
        return true
    }

    /**
     * Only the schemes are compared between the two URLs. Both must also have host payment-sdk and
     * path /return, and any query or fragment is ignored.
     */
    fun matchesReturnUrl(url: String, expectedUrl: String): Boolean {
        val actual = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val expected = runCatching { Uri.parse(expectedUrl) }.getOrNull() ?: return false
        val actualScheme = actual.scheme?.lowercase()
        val expectedScheme = expected.scheme?.lowercase()
        if (actualScheme != expectedScheme) return false
        val hostMatches = actual.host?.lowercase() == "payment-sdk"
        val pathMatches = actual.path == "/return"
        val expectedHostMatches = expected.host?.lowercase() == "payment-sdk"
        val expectedPathMatches = expected.path == "/return"
        return hostMatches && pathMatches && expectedHostMatches && expectedPathMatches
    }

    fun deliverReturnUrl(handler: (String) -> Unit, url: String) {
        handler(url)
    }
}
