/*
 * Carries optional settings for four wallets in one Parcelable value.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * With no defaults, callers must pass every slot, even if null.
 */
@Parcelize
data class PayMethodExtend(
    val applePayExtend: ApplePayExtend?,
    val click2PayExtend: Click2PayExtend?,
    val googlePayExtend: GooglePayExtend?,
    val payPalPayExtend: PayPalPayExtend?
) : Parcelable
