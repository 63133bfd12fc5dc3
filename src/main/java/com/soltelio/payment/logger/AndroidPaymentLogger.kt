/*
 * Implements PaymentLogger by passing each level to the matching android.util.Log call under one
 * tag, which defaults to PaymentSDK.
 */
package com.soltelio.payment.logger

import android.util.Log

/**
 * PaymentLogger のデフォルト実装。android.util.Log へ委譲する。
 */
internal class AndroidPaymentLogger(
    private val tag: String = "PaymentSDK",
) : PaymentLogger {
    override fun v(msg: String) { Log.v(tag, msg) }
    override fun d(msg: String) { Log.d(tag, msg) }
    override fun i(msg: String) { Log.i(tag, msg) }
    override fun w(msg: String) { Log.w(tag, msg) }
    override fun e(msg: String, tr: Throwable?) {
        // Calls the two-argument Log.e when tr is null, so a stack trace is attached only when a
        // throwable is given.
        if (tr != null) Log.e(tag, msg, tr) else Log.e(tag, msg)
    }
}
