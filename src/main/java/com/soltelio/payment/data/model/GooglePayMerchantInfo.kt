/*
 * Carries nullable merchant id, name and origin; Parcelable so GooglePayExtend can nest it.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GooglePayMerchantInfo(
    val merchantId: String?,
    val merchantName: String?,
    val merchantOrigin: String?
) : Parcelable
