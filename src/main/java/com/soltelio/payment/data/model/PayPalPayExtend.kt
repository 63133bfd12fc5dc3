/*
 * Holds the PayPal client and merchant identifiers, both optional, as a Parcelable value.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PayPalPayExtend(
    val payPalClientId: String?,
    val payPalMerchantId: String?
) : Parcelable
