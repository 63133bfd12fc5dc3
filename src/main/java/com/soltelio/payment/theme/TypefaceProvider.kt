/*
 * A null return lets a provider defer to ThemeManager's default typeface.
 */
package com.soltelio.payment.theme

import android.graphics.Typeface

/**
 * Provides a custom Typeface for the payment SDK.
 */
fun interface TypefaceProvider {
    fun getTypeface(): Typeface?
}
