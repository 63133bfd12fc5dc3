/*
 * One method per log level, and only the error level takes an optional throwable.
 */
package com.soltelio.payment.logger

/**
 * SDK 内部ログを委譲するインターフェース。
 *
 * 実装は android.util.Log へ委譲するデフォルトが用意される。
 */
interface PaymentLogger {
    fun v(msg: String)
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String)
    fun e(msg: String, tr: Throwable?)
}
