/*
 * Every SDK log call passes through one process-wide gate: enableLogger is read on each call
 * before forwarding to the current logger, and callers still build the message string even when it
 * is dropped.
 */
package com.soltelio.payment.logger

/**
 * SDK 内部のログ集約ポイント。
 *
 * - [enableLogger] が false (= 既定値) のとき全メソッドは no-op。
 * - [logger] は [setLogger] で差し替え可能。既定は Android Log。
 */
object PaymentLog {
    /**
     * Volatile so that toggling on one thread is seen by log calls on other threads.
     */
    @Volatile
    var enableLogger: Boolean = false

    @Volatile
    private var logger: PaymentLogger = AndroidPaymentLogger()

    fun setLogger(newLogger: PaymentLogger) {
        logger = newLogger
    }

    fun v(msg: String) { if (enableLogger) logger.v(msg) }
    fun d(msg: String) { if (enableLogger) logger.d(msg) }
    fun i(msg: String) { if (enableLogger) logger.i(msg) }
    fun w(msg: String) { if (enableLogger) logger.w(msg) }
    /**
     * Defaulting tr to null lets error calls omit the throwable.
     */
    fun e(msg: String, tr: Throwable? = null) { if (enableLogger) logger.e(msg, tr) }
}
