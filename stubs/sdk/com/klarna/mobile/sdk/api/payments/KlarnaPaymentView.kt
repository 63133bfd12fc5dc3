/*
 * Stand-in for the Klarna mobile SDK, which no package registry serves. KlarnaPaymentView is a
 * real FrameLayout showing a one-line label, with no Klarna backend behind it: initialize reports
 * onInitialized then onLoaded for a non-blank client token (a blank one reports a fatal error),
 * and authorize answers "not approved", like an account that cannot pay, unless a test has set
 * the approvedAuthToken hook. Every event is posted to the main looper, never called inline.
 */
package com.klarna.mobile.sdk.api.payments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.klarna.mobile.sdk.api.KlarnaEnvironment
import com.klarna.mobile.sdk.api.KlarnaLoggingLevel

/**
 * A payment view for one payment method category; events go to [callback] on the main thread.
 */
class KlarnaPaymentView(
    context: Context,
    category: String,
    private val callback: KlarnaPaymentViewCallback,
) : FrameLayout(context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val label = TextView(context).apply {
        text = "Klarna ($category)"
        gravity = Gravity.CENTER
    }

    private var returnURL: String? = null
    private var environment: KlarnaEnvironment = KlarnaEnvironment.TEST
    private var loggingLevel: KlarnaLoggingLevel = KlarnaLoggingLevel.Off

    /** Set by a successful initialize; authorize fails while it is null. */
    @Volatile
    private var clientToken: String? = null

    init {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Throws IllegalArgumentException for a blank URL. */
    fun setReturnURL(returnURL: String) {
        require(returnURL.isNotBlank()) { "Klarna return URL must not be blank" }
        this.returnURL = returnURL
        log(KlarnaLoggingLevel.Verbose, "return URL set")
    }

    fun setEnvironment(environment: KlarnaEnvironment) {
        this.environment = environment
        log(KlarnaLoggingLevel.Verbose, "environment $environment")
    }

    fun setLoggingLevel(loggingLevel: KlarnaLoggingLevel) {
        this.loggingLevel = loggingLevel
    }

    /**
     * A non-blank token makes the view usable at once and posts onInitialized then onLoaded; a
     * blank token posts one fatal onErrorOccurred and leaves the view uninitialized.
     */
    fun initialize(clientToken: String) {
        if (clientToken.isBlank()) {
            reportError("InvalidClientToken", "The client token is blank.", isFatal = true)
            return
        }
        this.clientToken = clientToken
        log(KlarnaLoggingLevel.Verbose, "initialize")
        mainHandler.post {
            callback.onInitialized(this)
            callback.onLoaded(this)
        }
    }

    /**
     * Before a successful initialize, posts a non-fatal onErrorOccurred. Otherwise posts
     * onAuthorized: approved with [approvedAuthToken] when a test has set it, else not approved
     * with a null token; finalizeRequired is always false. The hook is read at call time.
     */
    fun authorize(autoFinalize: Boolean?, sessionData: String?) {
        if (clientToken == null) {
            reportError("NotInitialized", "authorize was called before initialize.", isFatal = false)
            return
        }
        val token = approvedAuthToken
        log(KlarnaLoggingLevel.Verbose, "authorize approved=${token != null}")
        mainHandler.post {
            if (token != null) {
                callback.onAuthorized(this, true, token, false)
            } else {
                callback.onAuthorized(this, false, null, false)
            }
        }
    }

    private fun reportError(name: String, message: String, isFatal: Boolean) {
        log(KlarnaLoggingLevel.Error, "$name: $message")
        val error = KlarnaPaymentsSDKError(name, message, isFatal)
        mainHandler.post { callback.onErrorOccurred(this, error) }
    }

    /** Writes when the view's level is at least [level]; Off writes nothing. */
    private fun log(level: KlarnaLoggingLevel, message: String) {
        if (loggingLevel == KlarnaLoggingLevel.Off || loggingLevel.ordinal < level.ordinal) return
        if (level == KlarnaLoggingLevel.Error) Log.e(TAG, message) else Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "KlarnaPaymentView"

        /**
         * Test-only hook: while non-null, authorize answers approved with this auth token. Only
         * test code may set it; the SDK's main code must never touch it.
         */
        @JvmStatic
        @Volatile
        var approvedAuthToken: String? = null
    }
}
