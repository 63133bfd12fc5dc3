/*
 * Province name and code, made Parcelable through generated @Parcelize code.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Province(val name:String,val code:String):Parcelable
