/*
 * Holds the brand color and corner style, made Parcelable by hand: writeToParcel writes
 * colorBrand, then the enum name, and CREATOR reads them back in that order. The two orders must
 * match because Parcel fields are positional.
 */
package com.soltelio.payment.theme

import android.os.Parcel
import android.os.Parcelable

/**
 * Theme configuration for the payment SDK.
 * Carries brand color and corner style.
 * colorBrand accepts #RRGGBB / #AARRGGBB; invalid values fall back to the default #1A83F7.
 */
data class ThemeConfig(
    val colorBrand: String? = null,
    val boxBorderRadius: BorderRadius = BorderRadius.ROUNDED
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(colorBrand)
        dest.writeString(boxBorderRadius.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeConfig> = object : Parcelable.Creator<ThemeConfig> {
            override fun createFromParcel(parcel: Parcel): ThemeConfig {
                val colorBrand = parcel.readString()
                // A name that matches no constant makes valueOf throw IllegalArgumentException. A
                // null read becomes "", which also throws.
                return ThemeConfig(colorBrand, BorderRadius.valueOf(parcel.readString() ?: ""))
            }

            override fun newArray(size: Int): Array<ThemeConfig?> = arrayOfNulls(size)
        }
    }
}
