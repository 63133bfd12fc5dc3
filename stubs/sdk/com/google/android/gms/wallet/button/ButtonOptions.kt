/*
 * Stand-in for the Google Pay wallet library, which no package registry serves. ButtonOptions
 * carries the allowed payment methods (a JSON array, checked with org.json) that PayButton shows.
 */
package com.google.android.gms.wallet.button

import org.json.JSONArray
import org.json.JSONException

class ButtonOptions private constructor(internal val allowedPaymentMethods: String?) {
    class Builder internal constructor() {
        private var allowedPaymentMethods: String? = null

        /** Throws IllegalArgumentException when [json] is not a JSON array. */
        fun setAllowedPaymentMethods(json: String): Builder = apply {
            try {
                JSONArray(json)
            } catch (e: JSONException) {
                throw IllegalArgumentException("allowed payment methods are not a JSON array: ${e.message}", e)
            }
            allowedPaymentMethods = json
        }

        fun build(): ButtonOptions = ButtonOptions(allowedPaymentMethods)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
