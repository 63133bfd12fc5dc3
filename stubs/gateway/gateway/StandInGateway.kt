/*
 * Stand-in checkout gateway for the tests and the example only (not the real service): an okhttp
 * MockWebServer whose Dispatcher answers every path of the SDK's CheckoutApi (plus the analytics
 * upload, a 3-D Secure challenge page and a web payment page) from the request and its own memory:
 * orders per token, saved cards, an RSA key pair for the card payload, payments, Klarna sessions.
 * Answers are {"code":200,"msg":"success","data":{...}} envelopes with the SDK models' field names;
 * business errors are {"code":<n>,"msg":"...","data":null} with HTTP 200; unknown paths are HTTP 404.
 *
 * Rules, in short:
 *  - An order is made on first sight of a token (getOrderInfo, payment, ...) from a snapshot of
 *    [orderSettings]; [rejectOrder] makes every call for that token answer the given code and msg.
 *  - Business codes of its own: 4000 bad request (missing token, malformed JSON), 4004 no payment yet,
 *    4005 Klarna not offered by the order. An undecryptable card payload is code 200, status FAILED.
 *  - A payment for an order whose last payment is SUCCESS is FAILED "Order already paid".
 *  - 3-D Secure ([require3ds] or a number in [threeDsFor]) and web-page/Klarna-redirect payments are
 *    PENDING until their page (/3ds/challenge, /apm/page) is requested; that request settles them to
 *    [pageOutcome] (SUCCESS by default). Klarna is also settled by the native continue call.
 */
package gateway

import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.math.BigDecimal
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class StandInGateway(private val keyBits: Int = 3072) {
    /** Template for orders made from now on; use [configureOrder] to change an existing one. */
    @Volatile var orderSettings = OrderSettings()
    @Volatile var require3ds = false
    val threeDsFor: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var pageOutcome = "SUCCESS"
    @Volatile var klarnaContinueAvailable = true
    @Volatile var klarnaBlankClientToken = false

    val accId = "acc_" + randomHex(8)
    val clientId = "cli_" + randomHex(8)

    private val lock = Any()
    private val orders = HashMap<String, Order>()
    private val rejections = HashMap<String, Pair<Int, String>>()
    private val payments = HashMap<String, PaymentRecord>()
    private val klarnaSessions = HashMap<String, KlarnaSession>()
    private val recorded = CopyOnWriteArrayList<GatewayRequest>()
    private val analyticsBodies = CopyOnWriteArrayList<String>()
    private var sequence = 0
    private val gson = GsonBuilder().serializeNulls().create()

    lateinit var server: MockWebServer
        private set
    private lateinit var keys: KeyPair

    val baseUrl: String get() = server.url("/").toString()
    /** Base64 (no wrap) X.509 SubjectPublicKeyInfo: the orders' cashierEncryptedKey. */
    val publicKeyBase64: String get() = Base64.getEncoder().encodeToString(keys.public.encoded)
    /** Every request received, in order. */
    val requests: List<GatewayRequest> get() = recorded
    /** Raw bodies posted to the analytics endpoint. */
    val analytics: List<String> get() = analyticsBodies

    private class Order(val token: String, val settings: OrderSettings, val orderId: String,
                        val merchantTransactionId: String)

    fun start(): MockWebServer {
        keys = KeyPairGenerator.getInstance("RSA").apply { initialize(keyBits) }.generateKeyPair()
        server = MockWebServer().apply { dispatcher = Routes(); start() }
        return server
    }

    fun shutdown() = server.shutdown()

    fun configureOrder(token: String, block: OrderSettings.() -> Unit) =
        synchronized(lock) { orderFor(token).settings.block() }

    fun rejectOrder(token: String, code: Int = 4001, msg: String = "Order not found") =
        synchronized(lock) { rejections[token] = code to msg }

    fun lastPayment(token: String): PaymentRecord? = synchronized(lock) { payments[token] }
    fun lastPaymentStatus(token: String): String? = lastPayment(token)?.status
    fun savedCards(token: String): List<SavedCard> = synchronized(lock) { orderFor(token).settings.savedCards.toList() }
    fun requestsTo(path: String): List<GatewayRequest> = recorded.filter { it.path == path.trimStart('/') }

    fun decrypt(base64: String): String =
        String(oaep(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(base64.trim())), Charsets.UTF_8)

    fun encrypt(plainText: String): String =
        Base64.getEncoder().encodeToString(oaep(Cipher.ENCRYPT_MODE).doFinal(plainText.toByteArray(Charsets.UTF_8)))

    private fun oaep(mode: Int): Cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
        val spec = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        init(mode, if (mode == Cipher.DECRYPT_MODE) keys.private else keys.public, spec)
    }

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            val path = url.encodedPath.replace(Regex("/+"), "/").trimStart('/')
            val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
            val body = request.body.clone().readUtf8()
            val method = request.method.orEmpty()
            recorded += GatewayRequest(method, path, query, body)
            return try {
                synchronized(lock) { route("$method $path", query, body) }
            } catch (e: BadRequest) {
                envelope(4000, e.message ?: "Bad request")
            } catch (e: Exception) { // a stand-in bug: make it visible to the test
                MockResponse().setResponseCode(500).setBody(e.stackTraceToString())
            }
        }
    }

    private fun route(call: String, q: Map<String, String>, body: String): MockResponse = when (call) {
        "GET v4/checkout/getOrderInfo" -> withOrder(q["token"]) { ok(orderJson(it)) }
        "POST v4/queryCardBin" -> parseObject(body).let { cardBin(it.str("cardBin").orEmpty(), it.str("token")) }
        "POST v4/checkout/payment" -> parseObject(body).let { b -> withOrder(b.str("token")) { pay(it, b) } }
        "GET v4/checkout/queryPaymentResult" -> withOrder(q["token"]) { queryResult(it, q["language"]) }
        "POST v4/checkout/paymethod/unbind" -> parseObject(body).let { b -> withOrder(b.str("token")) { unbind(it, b) } }
        "GET v4/checkout/klarna/native/session" -> withOrder(q["token"]) { klarnaSession(it, q) }
        "POST v4/checkout/klarna/native/continue" -> klarnaContinue(parseObject(body))
        "POST riskgo-plus/v1/bury/asyncBatchSave" -> { analyticsBodies += body; MockResponse().setBody("{}") }
        "GET 3ds/challenge" -> settlePage(q["token"], setOf("3DS"), "3-D Secure challenge")
        "GET apm/page" -> settlePage(q["token"], setOf("PAGE", "KLARNA"), "Payment page")
        else -> MockResponse().setResponseCode(404).setBody("Not found: $call")
    }

    // ---- orders ----

    private fun orderFor(token: String): Order = orders.getOrPut(token) {
        sequence++
        Order(token, orderSettings.snapshot(), "ORD%06d".format(sequence), "MT%06d".format(sequence))
    }

    private fun withOrder(token: String?, answer: (Order) -> MockResponse): MockResponse {
        val t = token.nonBlank() ?: throw BadRequest("token is required")
        rejections[t]?.let { (code, msg) -> return envelope(code, msg) }
        return answer(orderFor(t))
    }

    private fun apms(s: OrderSettings) = listOfNotNull(
        if (s.includeWebMethod) json("channelCode" to "PAYPAL_WEB", "nickname" to "PayPal", "payMethod" to "PayPal", "type" to "PayPal") else null,
        if (s.includeKlarna) json("channelCode" to "KLARNA", "nickname" to "Klarna", "payMethod" to "Klarna", "type" to "Klarna") else null,
        if (s.includeGooglePay) json("channelCode" to "GOOGLE_PAY", "nickname" to "Google Pay", "payMethod" to "GooglePay",
            "type" to "GooglePay", "tokenSupportNetwork" to listOf("VISA", "MASTERCARD")) else null,
    )

    private fun orderJson(o: Order): JsonObject {
        val s = o.settings
        val cards = s.savedCards.map { c ->
            json("token" to c.token, "bizType" to c.bizType, "number" to c.number, "paymentBrand" to c.paymentBrand,
                "expireMonth" to c.expireMonth, "expireYear" to c.expireYear, "holderFirstName" to c.holderFirstName,
                "holderLastName" to c.holderLastName, "billingAddress" to json("city" to c.city,
                    "postcode" to c.postcode, "state" to c.state, "country" to c.country))
        }
        val googlePay = if (!s.includeGooglePay) null else json("googlePayExtend" to json(
            "gateway" to "standin".takeIf { s.googlePayWithout != "gateway" }, "payMethodType" to "CARD",
            "merchantInfo" to json("merchantId" to accId, "merchantName" to s.merchantDesc.takeIf { s.googlePayWithout != "merchantName" }),
            "transactionInfo" to json("currencyCode" to s.currency, "totalPrice" to s.amount, "totalPriceStatus" to "FINAL"),
            "supportedNetworks" to listOf("VISA", "MASTERCARD", "AMEX", "DISCOVER", "JCB"),
            "merchantCapabilities" to listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
        return json("accId" to accId, "clientId" to clientId, "orderId" to o.orderId,
            "merchantTransactionId" to o.merchantTransactionId, "amount" to s.amount, "currency" to s.currency,
            "merchantDesc" to s.merchantDesc, "tradeCountry" to s.tradeCountry, "defCountry" to s.tradeCountry,
            "language" to "en", "transactionStatus" to (payments[o.token]?.status ?: "INIT"),
            "cashierEncryptedKey" to publicKeyBase64, "cashierEncryptedKeyVersion" to "1",
            "cofCheckCvv" to s.cofCheckCvv, "ignoreShowCvv" to s.ignoreShowCvv,
            "defaultShowBillingShipping" to s.defaultShowBillingShipping, "defaultShowEmail" to s.defaultShowEmail,
            "defaultShowPhone" to s.defaultShowPhone, "defaultCreateToken" to false, "ignoreSaveCard" to false,
            "merchantUserId" to s.merchantUserId, "defaultShowTokenTips" to s.defaultShowTokenTips,
            "cardInfo" to cards,
            "cardPayments" to json("cardTypes" to listOf("VISA", "MASTERCARD", "American Express", "JCB", "Discover", "Unionpay"),
                "channelCodes" to listOf("CARD"), "supportThreeDS" to listOf("VISA", "MASTERCARD")),
            "apmPayments" to apms(s), "payMethodExtend" to googlePay)
    }

    // ---- card BIN ----

    private fun cardBin(bin: String, token: String?): MockResponse {
        token.nonBlank()?.let { t -> rejections[t]?.let { (code, msg) -> return envelope(code, msg) } }
        val digits = bin.filter(Char::isDigit)
        val brand = CardRules.brandOf(digits)
        val list = if (brand == null || digits.isEmpty()) emptyList() else listOf(json(
            "bin" to digits.take(9).toLong(), "brand" to brand, "originalBrand" to brand, "type" to brand,
            "isoa2" to "US", "isoa3" to "USA", "isonumber" to 840, "isocountry" to "United States"))
        return ok(json("cardBinList" to list))
    }

    // ---- payments ----

    private fun pay(o: Order, body: JsonObject): MockResponse {
        val s = o.settings
        val method = body.obj("paymentMethod")
        val type = method.str("type").orEmpty()
        fun record(p: PaymentRecord): PaymentRecord = p.also { payments[o.token] = it }
        fun failed(kind: String, why: String) = ok(payJson(o, record(PaymentRecord(o.token, nextTxn(), kind, null, "FAILED", why))))
        if (payments[o.token]?.status == "SUCCESS")  // answered, not recorded: the paid record stays
            return ok(payJson(o, PaymentRecord(o.token, nextTxn(), type, null, "FAILED", "Order already paid")))
        val cipher = body.obj("cipherTextInfo")
        val apm = apms(s).firstOrNull { it.str("type") == type || it.str("payMethod") == type }
        return when {
            type == "Klarna" -> if (!s.includeKlarna) failed("Klarna", "Klarna is not offered for this order") else {
                val sessionId = method.str("klarnaSessionId").nonBlank()
                val session = sessionId?.let { klarnaSessions[it] }
                val clientToken = method.str("klarnaClientToken").nonBlank()
                when {
                    sessionId != null && (session == null || session.token != o.token) -> failed("Klarna", "Unknown Klarna session")
                    clientToken != null && clientToken != session?.clientToken -> failed("Klarna", "Klarna client token mismatch")
                    else -> {
                        val p = record(PaymentRecord(o.token, nextTxn(), "Klarna", "Klarna", "PENDING",
                            "Awaiting Klarna authorization", via = "KLARNA", klarnaSessionId = sessionId))
                        val data = payJson(o, p).apply { addProperty("redirectUrl", pageUrl(o.token)) }
                        if (sessionId != null) data.add("nativeContinueInfo", json("continueAvailable" to klarnaContinueAvailable,
                            "continueUrl" to (if (klarnaContinueAvailable) server.url("v4/checkout/klarna/native/continue").toString() else null)))
                        ok(data)
                    }
                }
            }
            type == "GooglePay" -> when {
                !s.includeGooglePay -> failed("GooglePay", "Google Pay is not offered for this order")
                method.obj("googlePay").str("googleEncryptToken").isNullOrBlank() -> failed("GooglePay", "Google Pay token missing")
                else -> ok(payJson(o, record(PaymentRecord(o.token, nextTxn(), "GooglePay", "GooglePay", "SUCCESS", "Payment approved"))))
            }
            cipher != null -> cardPayment(o, body, cipher, ::record, ::failed)
            apm != null -> {
                val p = record(PaymentRecord(o.token, nextTxn(), type, apm.str("payMethod"), "PENDING",
                    "Awaiting the ${apm.str("nickname")} page", via = "PAGE"))
                ok(payJson(o, p).apply {
                    addProperty("isNeedRedirect", true)
                    addProperty("redirectUrl", pageUrl(o.token)); addProperty("transferPageUrl", pageUrl(o.token))
                })
            }
            else -> failed(type, "Unsupported payment method")
        }
    }

    private fun cardPayment(o: Order, body: JsonObject, cipher: JsonObject, record: (PaymentRecord) -> PaymentRecord,
                            failed: (String, String) -> MockResponse): MockResponse {
        val s = o.settings
        val plain = runCatching { decrypt(cipher.str("encryptedPayload").orEmpty()) }.getOrNull()
            ?: return failed("CARD", "Card data could not be decrypted")
        val card = runCatching { parseObject(plain).obj("cardInfo") }.getOrNull()
            ?: return failed("CARD", "Card data is missing")
        val cardToken = card.str("cardToken").nonBlank()
        val saved = cardToken?.let { t -> s.savedCards.firstOrNull { it.token == t } ?: return failed("CARD", "Unknown card token") }
        val number = card.str("cardNumber").nonBlank()?.filter { !it.isWhitespace() } ?: saved?.number
        if (saved != null && number != saved.number) return failed("CARD", "Card number does not match the saved card")
        if (number == null || !CardRules.luhnValid(number)) return failed("CARD", "Card number is invalid")
        val month = card.str("cardExpireMonth").nonBlank() ?: saved?.expireMonth.orEmpty()
        val year = card.str("cardExpireYear").nonBlank() ?: saved?.expireYear.orEmpty()
        CardRules.expiryProblem(month, year)?.let { return failed("CARD", it) }
        val cvv = card.str("cardCvv").nonBlank()
        val cvvRequired = when (saved?.bizType) {
            null -> !s.ignoreShowCvv
            "CardOnFile" -> s.cofCheckCvv == "Always"
            "RememberCard" -> !s.ignoreShowCvv
            else -> false
        }
        if (cvvRequired && cvv == null) return failed("CARD", "CVV required")
        if (cvv != null && !cvv.matches(Regex("\\d{3,4}"))) return failed("CARD", "CVV is invalid")
        val brand = card.str("cardBrand").nonBlank() ?: saved?.paymentBrand ?: CardRules.brandOf(number)
        val customer = body.obj("customer")
        val address = body.obj("billingAddress")
        val toSave = if (saved == null && body.str("createToken") in setOf("Y", "true")) SavedCard(newCardToken(), "RememberCard",
            number, brand, month, year, customer.str("firstName"),
            customer.str("lastName"), address.str("city"), address.str("postcode"), address.str("state"), address.str("country")) else null
        if (require3ds || number in threeDsFor) {
            val p = record(PaymentRecord(o.token, nextTxn(), "CARD", brand, "PENDING", "Awaiting 3-D Secure authentication",
                via = "3DS", cardNumber = number, threeDSecure = true, cardToSave = toSave))
            val challenge = server.url("3ds/challenge").newBuilder().addQueryParameter("token", o.token).build()
            return ok(payJson(o, p).apply { addProperty("threeDRedirectUrl", challenge.toString()) })
        }
        toSave?.let { s.savedCards += it }
        return ok(payJson(o, record(PaymentRecord(o.token, nextTxn(), "CARD", brand, "SUCCESS", "Payment approved", cardNumber = number))))
    }

    /** PayResponseData; a PENDING payment carries no status (the SDK reads only final ones). */
    private fun payJson(o: Order, p: PaymentRecord) = json(
        "status" to p.status.takeIf { it != "PENDING" }, "description" to p.description, "token" to o.token,
        "transactionId" to p.transactionId, "merchantTransactionId" to o.merchantTransactionId,
        "paymentBrand" to p.paymentBrand, "paymentType" to p.paymentType, "amount" to BigDecimal(o.settings.amount),
        "currency" to o.settings.currency, "accId" to accId, "clientId" to clientId, "transactionTime" to now())

    private fun queryResult(o: Order, language: String?): MockResponse {
        val p = payments[o.token] ?: return envelope(4004, "No payment for this order")
        return ok(json("status" to p.status, "description" to p.description, "token" to o.token,
            "transactionId" to p.transactionId, "merchantTransactionId" to o.merchantTransactionId,
            "paymentBrand" to p.paymentBrand, "paymentType" to p.paymentType, "amount" to o.settings.amount,
            "currency" to o.settings.currency, "accId" to accId, "clientId" to clientId, "language" to (language ?: "en"),
            "desensitizedCardNo" to CardRules.mask(p.cardNumber), "threeDSecure" to (if (p.threeDSecure) "Y" else "N"),
            "transactionTime" to now()))
    }

    /** Serves the 3DS challenge or web payment page; requesting it settles a pending payment of [kinds]. */
    private fun settlePage(token: String?, kinds: Set<String>, title: String): MockResponse {
        val p = token?.let { payments[it] }?.takeIf { it.via in kinds }
            ?: return MockResponse().setResponseCode(404).setBody("<html><body>No payment waits here</body></html>")
        val settled = if (p.status != "PENDING") p else settle(p, pageOutcome,
            if (pageOutcome == "SUCCESS") "Payment approved" else "Payment declined on the $title")
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<html><head><title>$title</title></head><body><h1>$title</h1><p>Order ${escape(p.token)}, " +
                "${escape(p.paymentType)}: ${settled.status}</p></body></html>")
    }

    private fun settle(p: PaymentRecord, status: String, description: String): PaymentRecord {
        if (status == "SUCCESS") p.cardToSave?.let { c -> orders[p.token]?.settings?.savedCards?.add(c) }
        return p.copy(status = status, description = description).also { payments[p.token] = it }
    }

    // ---- unbind ----

    private fun unbind(o: Order, body: JsonObject): MockResponse {
        val cardToken = body.str("merchantUserToken")
        val removed = o.settings.savedCards.removeIf { it.token == cardToken }
        return ok(json("status" to if (removed) "SUCCESS" else "FAILED"))
    }

    // ---- Klarna ----

    private fun klarnaSession(o: Order, q: Map<String, String>): MockResponse {
        if (!o.settings.includeKlarna) return envelope(4005, "Klarna is not offered for this order")
        val session = KlarnaSession(o.token, "ks_" + randomHex(16),
            if (klarnaBlankClientToken) "" else "kct_" + randomHex(24), q["channelCode"].orEmpty(), q["appReturnUrl"].orEmpty())
        klarnaSessions[session.sessionId] = session
        return ok(json("sessionId" to session.sessionId, "clientToken" to session.clientToken))
    }

    private fun klarnaContinue(body: JsonObject): MockResponse {
        val session = body.str("sessionId")?.let { klarnaSessions[it] }
            ?: return ok(json("status" to "FAILED", "description" to "Unknown Klarna session"))
        rejections[session.token]?.let { (code, msg) -> return envelope(code, msg) }
        val o = orderFor(session.token)
        val why = when {
            body.str("clientToken").orEmpty() != session.clientToken -> "Klarna client token mismatch"
            body.str("authorizationToken").isNullOrBlank() -> "Authorization token missing"
            body.str("approved") == "false" -> "Not approved by the shopper"
            else -> null
        }
        if (payments[o.token]?.status == "SUCCESS")  // answered, not recorded: the paid record stays
            return ok(payJson(o, PaymentRecord(o.token, nextTxn(), "Klarna", "Klarna", "FAILED", "Order already paid")))
        val current = payments[o.token]?.takeIf { it.status == "PENDING" && it.via == "KLARNA" && it.klarnaSessionId == session.sessionId }
            ?: PaymentRecord(o.token, nextTxn(), "Klarna", "Klarna", "PENDING", "", via = "KLARNA", klarnaSessionId = session.sessionId)
        val settled = if (why == null) settle(current, "SUCCESS", "Payment approved") else settle(current, "FAILED", why)
        return ok(payJson(o, settled))
    }

    // ---- helpers ----

    private fun pageUrl(token: String) = server.url("apm/page").newBuilder().addQueryParameter("token", token).build().toString()
    private fun nextTxn() = "TXN%06d".format(++sequence)
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    private fun randomHex(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun ok(data: JsonObject) = envelope(200, "success", data)
    private fun envelope(code: Int, msg: String, data: JsonObject? = null): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(json("code" to code, "msg" to msg, "data" to (data ?: JsonNull.INSTANCE))))
}
