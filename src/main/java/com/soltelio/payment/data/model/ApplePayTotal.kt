/*
 * Nullable label and type of a total, made Parcelable by @Parcelize.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApplePayTotal(
    val label: String?,
    val type: String?
) : Parcelable
