/*
 * Carries optional styling values as nullable strings, with no parsing or checks, in a form
 * Android can parcel.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties.
 */
@Parcelize
data class CustomizeStyles(
    val componentFontSize: String?,
    val componentRound: String?,
    val componentSize: String?,
    val componentSpacing: String?,
    val fontFamily: String?,
    val headerBgColor: String?,
    val headerTextColor: String?,
    val logoPosition: String?,
    val payButtonTextColor: String?,
    val returnPosition: String?,
    val themeColor: String?,
    val themeColorLight: String?,
    val themeType: String?,
) : Parcelable
