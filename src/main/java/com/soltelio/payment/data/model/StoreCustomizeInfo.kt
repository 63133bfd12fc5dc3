/*
 * Carries a store's cashier branding (logo URLs, name, tab icon and nested customization) as a
 * @Parcelize Parcelable.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class StoreCustomizeInfo(
    val browserTabIconUrl: String?,
    val cashierLogoUrl: String?,
    val cashierMobileLogoUrl: String?,
    val cashierName: String?,
    val customizeConfig: CustomizeConfig?,
    val customizeStyles: CustomizeStyles?
):Parcelable
