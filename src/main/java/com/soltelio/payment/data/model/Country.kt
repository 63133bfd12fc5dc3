/*
 * A country record that can be parcelled, in which the code and both names may each be null.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Country(
    val code: String?,
    val name: String?,
    val nameCn: String?
) : Parcelable
