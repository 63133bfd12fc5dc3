/*
 * Holds one order's payment details and checkout settings in a single record that can be passed
 * between Android components through a Parcel. Every property is nullable, so readers must handle
 * missing values. Only cardInfo and countries are var, so callers can replace those two lists
 * after construction while every other field stays fixed.
 */
package com.soltelio.payment.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates writeToParcel and CREATOR from the constructor properties, so adding a
 * property needs no hand-written parcel code. Each nested type, such as ApmPayment, CardInfo or
 * Country, must be one Parcelize can write. Being a data class also gives equals, hashCode and
 * copy over all these fields.
 */
@Parcelize
data class GetOrderInfoData(
    val accId: String?,
    val accessToken: String?,
    val amount: String?,
    val apmPayments: List<ApmPayment>?,
    val billingPhoneFlag: Boolean?,
    val cardBinExchangeOpen: Boolean?,
    val cardHolderFirstName: String?,
    val cardHolderLastName: String?,
    var cardInfo: MutableList<CardInfo>?,
    val cardPayments: CardPayments?,
    val cashierEncryptedKey: String?,
    val cashierEncryptedKeyVersion: String?,
    val checkoutType: String?,
    val city: String?,
    val clientId: String?,
    val cofCheckCvv: String?,
    var countries: List<Country>?,
    val country: String?,
    val currency: String?,
    val defCountry: String?,
    val defaultCreateToken: Boolean?,
    val defaultShowBillingShipping: Boolean?,
    val defaultShowEmail: Boolean?,
    val defaultShowPhone: Boolean?,
    val defaultShowTokenTips: Boolean?,
    val displayCashierTool: Boolean?,
    val email: String?,
    val exchangeAmount: String?,
    val exchangeCurrency: String?,
    val exchangeRateSupport: Boolean?,
    val forterSiteId: String?,
    val frontLoadingTime: Int?,
    val identificationId: String?,
    val identificationType: String?,
    val ignoreSaveCard: Boolean?,
    val ignoreShowCvv: Boolean?,
    val ignoreShowName: Boolean?,
    val isNeedCountry: Boolean?,
    val language: String?,
    val largeMerchantCountry: String?,
    val largeMerchantName: String?,
    val merchantDesc: String?,
    val merchantTransactionId: String?,
    val merchantUserId: String?,
    val needShowPhoneNum: Boolean?,
    val oneCardHolderNameFlag: Boolean?,
    val orderId: String?,
    val payMethodExtend: PayMethodExtend?,
    val phone: String?,
    val postcode: String?,
    val resultRedirectWay: String?,
    val shippingCountry: String?,
    val shopperCancelUrl: String?,
    val shopperResultUrl: String?,
    val state: String?,
    val storeCustomizeInfo: StoreCustomizeInfo?,
    val street: String?,
    val supportThreeDChannels: List<String>?,
    val tradeCountry: String?,
    val transactionStatus: String?
) : Parcelable
