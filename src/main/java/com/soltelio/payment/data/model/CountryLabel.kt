/*
 * The labels object of a country entry; nothing reads its fields, so it holds none.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class CountryLabel : Parcelable
