/*
 * Describes one alternative payment method; @Parcelize generates the Parcelable code so instances
 * can travel in Intents or Bundles.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field is nullable, so callers must handle absent values.
 */
@Parcelize
data class ApmPayment(
    val channelCode: String?,
    val nickname: String?,
    val payMethod: String?,
    val subChannelBillDescriptor: String?,
    val supportType: String?,
    val tokenSupportNetwork: List<String>?,
    val type: String?
) : Parcelable
