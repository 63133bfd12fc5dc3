/*
 * Browser and screen details held as nullable values, with no Parcelable support.
 */
package com.soltelio.payment.data.model

/**
 * All fields default to null; javaEnabled and javaScriptEnabled are typed Int?, not Boolean.
 */
data class BrowserInfo(
    val acceptHeader: String? = null,
    val colorDepth: Int? = null,
    val javaEnabled: Int? = null,
    val javaScriptEnabled: Int? = null,
    val jetLag: Int? = null,
    val language: String? = null,
    val screenHeight: Int? = null,
    val screenWidth: Int? = null,
    val userAgent: String? = null,
)
