/*
 * A country entry that can be parcelled; every field is non-null except provinces.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CountryData(
    val nameCn: String,
    val name: String,
    val form_format: Int,
    val code: String,
    val phoneCode: String,
    val labels: CountryLabel,
    val provinces: List<Province>?
) : Parcelable
