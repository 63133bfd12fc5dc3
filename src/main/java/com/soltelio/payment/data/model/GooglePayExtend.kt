/*
 * Bundles the Google Pay setup fields, all nullable, into one Parcelable so it can cross Android
 * component boundaries.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GooglePayExtend(
    val gateway: String?,
    val merchantCapabilities: List<String>?,
    val merchantInfo: GooglePayMerchantInfo?,
    val payMethodType: String?,
    val supportedNetworks: List<String>?,
    val transactionInfo: GooglePayTransactionInfo?
) : Parcelable
