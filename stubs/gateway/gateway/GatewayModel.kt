/*
 * Stand-in checkout gateway (tests and the example only; not the real service): the order
 * settings, saved cards, payment records and card rules (Luhn, brand from BIN, expiry, CVV) that
 * StandInGateway works from, plus small Gson helpers. Written from the SDK's own callers and
 * models; plain JVM code depending only on Gson and the JDK.
 */
package gateway

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Year
import java.time.YearMonth
import java.util.UUID

/** A card the gateway remembers for an order; rendered as the SDK's CardInfo. */
data class SavedCard(
    val token: String,
    val bizType: String,            // "RememberCard" or "CardOnFile"
    val number: String,
    val paymentBrand: String?,
    val expireMonth: String,
    val expireYear: String,
    val holderFirstName: String? = null,
    val holderLastName: String? = null,
    val city: String? = null,
    val postcode: String? = null,
    val state: String? = null,
    val country: String? = null,
)

fun newCardToken(): String = "ct_" + UUID.randomUUID().toString().replace("-", "").take(16)

/**
 * What an order looks like and demands. New orders start from a snapshot of
 * [StandInGateway.orderSettings]; [StandInGateway.configureOrder] changes one order's copy, and the
 * order is re-rendered from it on every getOrderInfo.
 */
data class OrderSettings(
    var amount: String = "23.31",
    var currency: String = "USD",
    var merchantDesc: String = "Stand-in Store",
    var tradeCountry: String = "US",
    var cofCheckCvv: String = "Never",              // "Always" makes CardOnFile cards need a CVV
    var ignoreShowCvv: Boolean = false,             // false: new and RememberCard cards need a CVV
    var defaultShowBillingShipping: Boolean = false,
    var defaultShowEmail: Boolean = false,
    var defaultShowPhone: Boolean = false,
    var merchantUserId: String? = null,             // with defaultShowTokenTips, the new-card sheet offers to save the card
    var defaultShowTokenTips: Boolean = false,
    var includeWebMethod: Boolean = true,           // PayPal (web page)
    var includeKlarna: Boolean = true,
    var includeGooglePay: Boolean = true,
    var googlePayWithout: String? = null,           // "gateway" or "merchantName": left out of googlePayExtend
    val savedCards: MutableList<SavedCard> = defaultCards(),
) {
    /** Deep copy, so orders never share a card list. */
    fun snapshot(): OrderSettings = copy(savedCards = savedCards.toMutableList())

    companion object {
        fun defaultCards(): MutableList<SavedCard> {
            val year = (Year.now().value + 4).toString()
            return mutableListOf(
                SavedCard(newCardToken(), "RememberCard", "4111111111111111", "VISA", "12", year,
                    "Ada", "Lovelace", "San Francisco", "94105", "CA", "US"),
                SavedCard(newCardToken(), "CardOnFile", "5555555555554444", "MASTERCARD", "08", year,
                    "Alan", "Turing", "Austin", "73301", "TX", "US"),
            )
        }
    }
}

/** One request as received: path without the leading slash, first value of each query parameter. */
data class GatewayRequest(val method: String, val path: String, val query: Map<String, String>, val body: String)

/**
 * The last payment made for an order token. [status] is SUCCESS, FAILED or PENDING (waiting for
 * its page or Klarna continue); [via] is how it settles: "3DS" (challenge page), "PAGE" (web-page
 * method page), "KLARNA" (native continue, or the same web page), or null (answered at once).
 */
data class PaymentRecord(
    val token: String,
    val transactionId: String,
    val paymentType: String,
    val paymentBrand: String?,
    val status: String,
    val description: String,
    val via: String? = null,
    val cardNumber: String? = null,
    val threeDSecure: Boolean = false,
    val klarnaSessionId: String? = null,
    val cardToSave: SavedCard? = null,              // added to the order when this payment succeeds
)

data class KlarnaSession(val token: String, val sessionId: String, val clientToken: String,
                         val channelCode: String, val appReturnUrl: String)

internal object CardRules {
    fun luhnValid(number: String): Boolean {
        if (number.length !in 12..19 || !number.all(Char::isDigit)) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
            if (d > 9) d - 9 else d
        }.sum()
        return sum % 10 == 0
    }

    /** Brand from the leading digits, or null when no rule matches. */
    fun brandOf(digits: String): String? {
        fun lead(n: Int) = if (digits.length >= n) digits.take(n).toInt() else -1
        return when {
            digits.startsWith("4") -> "VISA"
            lead(2) in 51..55 || lead(4) in 2221..2720 -> "MASTERCARD"
            lead(2) == 34 || lead(2) == 37 -> "American Express"
            digits.startsWith("6011") || digits.startsWith("65") -> "Discover"
            lead(2) == 35 -> "JCB"
            lead(2) == 62 -> "Unionpay"
            else -> null
        }
    }

    /** Null when month/year (year as YY or YYYY) is this month or later, else why not. */
    fun expiryProblem(month: String?, year: String?): String? {
        val m = month?.trim()?.toIntOrNull()
        val y = year?.trim()?.toIntOrNull()?.let { if (it < 100) it + 2000 else it }
        if (m == null || m !in 1..12 || y == null) return "Card expiry is invalid"
        return if (YearMonth.of(y, m).isBefore(YearMonth.now())) "Card expired" else null
    }

    fun mask(number: String?): String? =
        number?.takeIf { it.length > 10 }?.let { it.take(6) + "*".repeat(it.length - 10) + it.takeLast(4) }
}

internal class BadRequest(message: String) : Exception(message)

internal fun parseObject(body: String): JsonObject = try {
    JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject
} catch (e: Exception) {
    null
} ?: throw BadRequest("Request body must be a JSON object")

internal fun JsonObject?.str(name: String): String? =
    this?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject?.obj(name: String): JsonObject? =
    this?.get(name)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun String?.nonBlank(): String? = this?.takeIf { it.isNotBlank() }

/** Builds a JsonObject, leaving out null values. */
internal fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((key, value) in pairs) if (value != null) add(key, toJson(value))
}

internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
    else -> throw IllegalArgumentException("No JSON form for ${value::class}")
}
