/*
 * A single-method interface that returns a string-to-string map of custom headers.
 */
package com.soltelio.payment.http

/**
 * カスタムヘッダーを提供するインターフェース。
 */
fun interface HeaderProvider {
    fun getHeaders(): Map<String, String>
}
