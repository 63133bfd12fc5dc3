/*
 * One line item's nullable amount, label and type, made Parcelable by @Parcelize.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApplePayLineItem(
    val amount: String?,
    val label: String?,
    val type: String?
) : Parcelable
