/*
 * Carries currency, price and price status as nullable strings; Parcelable so GooglePayExtend can
 * nest it.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GooglePayTransactionInfo(
    val currencyCode: String?,
    val totalPrice: String?,
    val totalPriceStatus: String?
) : Parcelable
