/*
 * @Parcelize generates the Parcelable code; both fields may be null but have no defaults.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Click2PayExtend(
    val dpaId: String?,
    val dpaName: String?
) : Parcelable
