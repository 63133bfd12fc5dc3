/*
 * Holds Apple Pay request options such as line items, capabilities, networks and total, made
 * Parcelable through @Parcelize.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class  ApplePayExtend (
    val lineItems: List<ApplePayLineItem>?,
    val merchantCapabilities: List<String>?,
    val recurringType: Boolean?,
    val supportedNetworks: List<String>?,
    val total: ApplePayTotal?
): Parcelable
