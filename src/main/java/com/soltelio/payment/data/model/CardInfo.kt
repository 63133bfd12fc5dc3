/*
 * Holds one card's nullable details, billing address and token.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so instances can be put in Bundles and Intents.
 */
@Parcelize
data class CardInfo(
    val billingAddress: BillingAddress?,
    val bizType: String?,
    val expireMonth: String?,
    val expireYear: String?,
    val holderFirstName: String?,
    val holderLastName: String?,
    val number: String?,
    val paymentBrand: String?,
    val token: String?
):Parcelable
