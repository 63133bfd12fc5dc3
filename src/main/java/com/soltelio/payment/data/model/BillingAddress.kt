/*
 * Billing contact and address fields, all nullable and made Parcelable by @Parcelize.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BillingAddress(
    val city: String? = null,
    val country: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val postcode: String? = null,
    val state: String? = null,
    val street: String? = null,
) : Parcelable
