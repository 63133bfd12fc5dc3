/*
 * Holds nullable lists of card types, channel codes and 3-D Secure support values.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CardPayments(
    val cardTypes: List<String>?,
    val channelCodes: List<String>?,
    val supportThreeDS: List<String>?
) : Parcelable
