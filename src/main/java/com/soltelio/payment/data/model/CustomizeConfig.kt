/*
 * Carries nullable display and redirect settings for a payment cashier page, as an immutable value
 * that Android can write into a Parcel and rebuild.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties. Every property is nullable,
 * so a setting that was never supplied stays null rather than getting a default.
 */
@Parcelize
data class CustomizeConfig(
    val browserTabIconUrl: String?,
    val cashierLogoUrl: String?,
    val cashierName: String?,
    val displayBillingAddress: Boolean?,
    val displayHeaderText: Boolean?,
    val displayOrderAmount: Boolean?,
    val displayOrderId: Boolean?,
    val displayPCI: Boolean?,
    val displayReturnBtn: Boolean?,
    val headerText: String?,
    val languages: List<String>?,
    val layout: String?,
    val prompt: String?,
    val resultAutoRedirect: Boolean?,
    val resultAutoRedirectTime: Int?,
    val returnBtnText: String?,
    val tabTitle: String?,
    val toPingPongResult: Boolean?
) : Parcelable
