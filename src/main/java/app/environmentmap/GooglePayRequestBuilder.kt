/*
 * Builds the JSON pieces of a Google Pay payment request from one GetOrderInfoData: the card
 * payment method, its gateway tokenization, the transaction info and the merchant info. Each
 * method reads only orderInfo and returns a fresh object, so calls can come in any order and be
 * repeated. Required fields that are blank after trimming make a method return null, while
 * optional fields fall back to defaults.
 */
package app.environmentmap

import app.analytics.SlsTracker
import com.soltelio.payment.data.model.GetOrderInfoData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class GooglePayRequestBuilder(
    private val orderInfo: GetOrderInfoData,
) {

    /**
     * Returns a one-element array holding the card method with its tokenization nested inside, or
     * null when gateway or accId is blank or a JSONException is thrown.
     */
    fun createAllowedPaymentMethods(): JSONArray? {
        return try {
            val cardPaymentMethod = createTokenizedCardPaymentMethod() ?: return null
            JSONArray().put(cardPaymentMethod)
        } catch (e: JSONException) {
            // Reports the function name, the exception's simple class name and its message (empty
            // when null) as a key_function_catch event, then returns null rather than rethrowing.
            SlsTracker.trackEvent(
                "key_function_catch",
                linkedMapOf(
                    "functionName" to "GooglePayRequestBuilder.createAllowedPaymentMethods",
                    "exceptionType" to e.javaClass.simpleName,
                    "message" to (e.message ?: ""),
                ),
            )
            null
        }
    }

    fun createCardPaymentMethod(): JSONObject {
        // Trimmed, and CARD when missing or blank, so "  " becomes CARD.
        val payMethodType = orderInfo.payMethodExtend?.googlePayExtend?.payMethodType
            ?.trim()
            .orEmpty()
            .ifBlank { "CARD" }
        // A null or empty list falls back to the defaults, while a non-empty list is used as
        // given, with no check of its entries.
        val authMethods =
            orderInfo.payMethodExtend?.googlePayExtend?.merchantCapabilities
                ?.takeIf { it.isNotEmpty() }
                ?: defaultAuthMethods
        val cardNetworks =
            orderInfo.payMethodExtend?.googlePayExtend?.supportedNetworks
                ?.takeIf { it.isNotEmpty() }
                ?: defaultCardNetworks

        return JSONObject()
            .put("type", payMethodType)
            .put(
                "parameters",
                JSONObject()
                    .put("allowedAuthMethods", JSONArray(authMethods))
                    .put("allowedCardNetworks", JSONArray(cardNetworks)),
            )
    }

    fun createTokenizedCardPaymentMethod(): JSONObject? {
        val gateway = orderInfo.payMethodExtend?.googlePayExtend?.gateway
            ?.trim()
            .orEmpty()
        val gatewayMerchantId = orderInfo.accId
            ?.trim()
            .orEmpty()
        val tokenizationSpecification =
            if (gateway.isNotBlank() && gatewayMerchantId.isNotBlank()) {
                // Built only when both gateway and accId are non-blank after trimming; accId is
                // sent as gatewayMerchantId.
                JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put(
                        "parameters",
                        JSONObject()
                            .put("gateway", gateway)
                            .put("gatewayMerchantId", gatewayMerchantId),
                    )
            } else {
                null
            }
        if (tokenizationSpecification == null) {
            return null
        }
        // The result is the whole card method from createCardPaymentMethod with this object under
        // tokenizationSpecification, not the bare specification.
        return createCardPaymentMethod()
            .put("tokenizationSpecification", tokenizationSpecification)
    }

    fun createTransactionInfo(): JSONObject? {
        val countryCode = orderInfo.defCountry
            ?.trim()
            .orEmpty()
        val currencyCode =
            orderInfo.payMethodExtend?.googlePayExtend?.transactionInfo?.currencyCode
                ?.trim()
                .orEmpty()
        val totalPrice =
            orderInfo.payMethodExtend?.googlePayExtend?.transactionInfo?.totalPrice
                ?.trim()
                .orEmpty()
        val totalPriceStatus =
            orderInfo.payMethodExtend?.googlePayExtend?.transactionInfo?.totalPriceStatus
                ?.trim()
                .orEmpty()
        // Country, currency and price are required; a blank status becomes FINAL, so price "12.50"
        // with status "" still yields an object, and the price string is not checked as a number.
        if (countryCode.isBlank() || currencyCode.isBlank() || totalPrice.isBlank()) {
            return null
        }
        return JSONObject()
            .put("totalPriceLabel", "Total")
            .put("totalPrice", totalPrice)
            .put(
                "totalPriceStatus",
                totalPriceStatus.ifBlank { "FINAL" },
            )
            .put("countryCode", countryCode)
            .put("currencyCode", currencyCode)
            .put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE")
    }

    fun createMerchantInfo(): JSONObject? {
        val merchantName =
            orderInfo.payMethodExtend?.googlePayExtend?.merchantInfo?.merchantName
                ?.trim()
                .orEmpty()
        // The name is required, but merchantId is optional and is added only when non-blank, so
        // the key is left out rather than sent empty.
        if (merchantName.isBlank()) {
            return null
        }
        return JSONObject()
            .put("merchantName", merchantName)
            .apply {
                val merchantId = orderInfo.payMethodExtend?.googlePayExtend?.merchantInfo?.merchantId
                    ?.trim()
                    .orEmpty()
                if (merchantId.isNotBlank()) {
                    put("merchantId", merchantId)
                }
            }
    }

    private companion object{
        /**
         * Fallbacks that createCardPaymentMethod uses when the order supplies no networks or auth
         * methods.
         */
        val defaultCardNetworks = listOf(
            "AMEX",
            "DISCOVER",
            "JCB",
            "MASTERCARD",
            "VISA",
        )
        val defaultAuthMethods = listOf(
            "PAN_ONLY",
            "CRYPTOGRAM_3DS",
        )
    }
}
