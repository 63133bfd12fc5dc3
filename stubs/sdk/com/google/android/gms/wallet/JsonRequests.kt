/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. The request and
 * result types here each keep one JSON object, checked with org.json when built from a string:
 * IsReadyToPayRequest and PaymentDataRequest go to PaymentsClient, PaymentData comes back.
 */
package com.google.android.gms.wallet

import org.json.JSONException
import org.json.JSONObject

/** Parses [json] as a JSON object or throws IllegalArgumentException naming [what]. */
private fun checkedJsonObject(what: String, json: String): String {
    try {
        JSONObject(json)
    } catch (e: JSONException) {
        throw IllegalArgumentException("$what is not a JSON object: ${e.message}", e)
    }
    return json
}

/** A readiness query; the JSON is kept as given. */
class IsReadyToPayRequest private constructor(internal val json: String) {
    companion object {
        /** Throws IllegalArgumentException when [json] is not a JSON object. */
        @JvmStatic
        fun fromJson(json: String): IsReadyToPayRequest =
            IsReadyToPayRequest(checkedJsonObject("IsReadyToPayRequest", json))
    }
}

/** A payment request; the JSON is kept as given. */
class PaymentDataRequest private constructor(internal val json: String) {
    companion object {
        /** Throws IllegalArgumentException when [json] is not a JSON object. */
        @JvmStatic
        fun fromJson(json: String): PaymentDataRequest =
            PaymentDataRequest(checkedJsonObject("PaymentDataRequest", json))
    }
}

/** The wallet's answer to a payment request, as the JSON text it was built from. */
class PaymentData private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        /** Throws IllegalArgumentException when [json] is not a JSON object. */
        @JvmStatic
        fun fromJson(json: String): PaymentData = PaymentData(checkedJsonObject("PaymentData", json))
    }
}
