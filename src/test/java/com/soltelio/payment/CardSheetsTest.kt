/*
 * Drives the card sheets reached from the order sheet through a Robolectric-hosted checkout
 * against a local gateway server, asserting on the views shown, the toasts raised, the requests
 * the gateway recorded and the payment bodies it received. Each test sets the gateway's order and
 * 3-D Secure options before opening the checkout, then clicks through the sheets via the Checkout
 * helper. The helpers below open the add-card and more-cards sheets and fill the add-card form.
 * The card list id is shared by the order sheet, the more-cards sheet and the pickers, so one
 * helper reads them all.
 */
package com.soltelio.payment

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import gateway.StandInGateway
import gateway.newCardToken
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import payment.sheet.AddCardFragment
import payment.sheet.PaymentMoreCardFragment
import sheet.PaymentCardCvvFragment
import java.time.Year
import java.util.concurrent.CountDownLatch

/** The card sheets opened from the order sheet: add card with its pickers, more cards, CVV re-entry. */
@RunWith(RobolectricTestRunner::class)
class CardSheetsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started gateway and
     * recorded requests, and the After method shuts it down.
     */
    private val gateway = StandInGateway(2048).apply { start() }
    /**
     * Two-digit expiry year three years ahead, so the date stays in the future whenever the tests
     * run; it is typed as-is and later checked split into month "12" and a four-digit year "20"
     * plus these two digits.
     */
    private val expiry = "12/" + (Year.now().value + 3) % 100

    @After
    fun stop() = gateway.shutdown()

    /**
     * Sets an EditText's text directly, which is enough for the form's validation to see the new
     * value when pay is clicked.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Reads the card RecyclerView of any sheet, since the order sheet, the more-cards sheet and
     * the picker sheets all use the same view id.
     */
    private fun list(sheet: androidx.fragment.app.Fragment) = sheet.requireView().findViewById<RecyclerView>(R.id.paymentCardRv)
    /**
     * Counts the entries of a JSON array asset, so the picker tests can check that every country
     * or phone code is listed.
     */
    private fun assetSize(c: Checkout, name: String) = JsonParser.parseReader(c.activity.assets.open(name).reader()).asJsonArray.size()

    /**
     * Works only after the order has loaded; before that, the add-card control opens nothing, as
     * the test on controls before the order shows.
     */
    private fun openAddCard(c: Checkout): View {
        c.click(c.sheet().requireView().findViewById(R.id.tvAddCard))
        return c.fragment<AddCardFragment>("AddCardFragment").requireView()
    }

    /**
     * Fills only the card fields and names; address and phone fields stay empty, which the address
     * test relies on for its first two refusals.
     */
    private fun View.fillCard(number: String, cvv: String) {
        type(R.id.etCardNumber, number)
        type(R.id.etCardDate, expiry)
        type(R.id.etCardCvv, cvv)
        type(R.id.etCardFirstName, "Grace")
        type(R.id.etCardLastName, "Hopper")
    }

    /** An order with a third saved card, so the order sheet offers "view more"; opens that sheet. */
    private fun openMoreCards(c: Checkout, settings: gateway.OrderSettings.() -> Unit = {}): PaymentMoreCardFragment {
        // Must run before open so the order fetched on opening already holds three cards; the
        // extra card copies the first one with a fresh token and another number, and the caller's
        // settings run after it, so they can still change it.
        gateway.configureOrder(c.token) {
            savedCards += savedCards[0].copy(token = newCardToken(), number = "4012888888881881")
            settings()
        }
        c.open()
        c.click(c.sheet().requireView().findViewById(R.id.tvViewMore))
        return c.fragment("PaymentMoreCardFragment")
    }

    // ---- add card (job 12), device fingerprint and card encryption (job 18) ----

    @Test
    fun newCardIsLookedUpThenPaidEncryptedWithTheFingerprintSession() {
        val c = Checkout(gateway).open()
        val form = openAddCard(c)
        form.fillCard("4111 1111 1111 1111", "123")
        c.click(form.findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        // Other requests are filtered out so only the order matters: the card lookup has to come
        // before the payment.
        assertEquals(listOf("v4/queryCardBin", "v4/checkout/payment"),
            gateway.requests.map { it.path }.filter { it == "v4/queryCardBin" || it == "v4/checkout/payment" })
        val payment = c.payments().single()
        assertTrue(payment.getAsJsonObject("device").get("fingerPrint").asString.startsWith("examplecb"))
        val card = c.sentCard()
        // Spaces typed in the number are stripped before sending, and the expiry is split, for
        // example "12/28" into month "12" and year "2028".
        assertEquals(listOf("4111111111111111", "123", expiry.take(2), "20" + expiry.takeLast(2)),
            listOf("cardNumber", "cardCvv", "cardExpireMonth", "cardExpireYear").map { card.get(it).asString })
    }

    @Test
    fun tickedSaveBoxAddsThePaidCardToTheOrder() {
        val c = Checkout(gateway)
        // With a merchant user id and token tips on, the form shows the save box, as the
        // visibility check just below confirms.
        gateway.configureOrder(c.token) { merchantUserId = "mu_1"; defaultShowTokenTips = true }
        c.open()
        val form = openAddCard(c)
        form.fillCard("4111 1111 1111 1111", "123")
        val save = form.findViewById<View>(R.id.cbSave)
        assertEquals(View.VISIBLE, save.visibility)
        c.click(save)
        c.click(form.findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        assertEquals("Y", c.payments().single().get("createToken").asString)
        // Index 2 is the card added by this payment, after the two saved cards the order starts
        // with.
        assertEquals(listOf("RememberCard", "4111111111111111"), gateway.savedCards(c.token)[2].let { listOf(it.bizType, it.number) })
    }

    @Test
    fun cardControlsDoNothingBeforeTheOrderArrives() {
        // Wraps the original routes so each request blocks on the latch on the server thread; the
        // order response is held back until countDown, keeping the sheet without an order while
        // both card controls are clicked.
        val routes = gateway.server.dispatcher
        val answer = CountDownLatch(1)
        gateway.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes.dispatch(request.also { answer.await() })
        }
        val c = Checkout(gateway).present()
        c.click(c.sheet().requireView().findViewById(R.id.tvAddCard))
        c.click(c.sheet().requireView().findViewById(R.id.tvViewMore))
        assertFalse(c.shown("AddCardFragment") || c.shown("PaymentMoreCardFragment"))
        answer.countDown()
        // Waiting for the cards lets the held order response finish before the test ends and the
        // gateway shuts down.
        c.waitUntil { c.sheet().cardAdapter!!.itemCount > 0 }
    }

    @Test
    fun numberFailingLuhnIsRefusedAndNothingIsSent() {
        val c = Checkout(gateway).open()
        val form = openAddCard(c)
        // Differs from the accepted number only in its last digit, and the form refuses it
        // locally, so neither a card lookup nor a payment reaches the gateway.
        form.fillCard("4111 1111 1111 1112", "123")
        c.click(form.findViewById(R.id.paymentBtn))
        assertEquals(c.activity.getString(R.string.invalid_card_number), c.toast())
        assertTrue(gateway.requestsTo("v4/queryCardBin").isEmpty() && c.payments().isEmpty())
    }

    @Test
    fun americanExpressShowsItsIconAndTakesAFourDigitCvv() {
        val c = Checkout(gateway).open()
        val form = openAddCard(c)
        form.fillCard("3782 822463 10005", "1234")
        // The shadow reports which resource the icon drawable came from, so the check is on the
        // American Express image itself.
        assertEquals(R.mipmap.ic_card_ae, shadowOf(form.findViewById<ImageView>(R.id.ivCardType).drawable).createdFromResId)
        c.click(form.findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        // The four-digit CVV is sent unchanged, so the form accepted four digits for this card
        // type.
        assertEquals("1234", c.sentCard().get("cardCvv").asString)
    }

    @Test
    fun declinedThreeDsOnANewCardShowsTheReasonAndLetsTheUserRetry() {
        gateway.require3ds = true
        // Makes the 3-D Secure page end in failure after the challenge is passed.
        gateway.pageOutcome = "FAILED"
        val c = Checkout(gateway).open()
        val form = openAddCard(c)
        form.fillCard("4111 1111 1111 1111", "123")
        c.click(form.findViewById(R.id.paymentBtn))
        c.passThreeDs()
        val hint = form.findViewById<TextView>(R.id.tvPaymentErrorHint)
        c.waitUntil { hint.text.isNotEmpty() }
        assertEquals("Payment declined on the 3-D Secure challenge", hint.text.toString())
        // The pay button shows its amount label again and no result is set, so the form stays open
        // for another attempt.
        assertEquals("PAY 23.31 USD", form.findViewById<TextView>(R.id.tvDsmBtn).text.toString())
        assertEquals(null, c.resultType())
    }

    // ---- billing address and pickers (jobs 12, 13) ----

    @Test
    fun addressAsksForACountryFromThePickerThenForAState() {
        val c = Checkout(gateway)
        // Turns on the billing address fields, which the form then requires in order: country,
        // then state, then city and zip.
        gateway.configureOrder(c.token) { defaultShowBillingShipping = true }
        c.open()
        val form = openAddCard(c)
        form.fillCard("4111 1111 1111 1111", "123")
        val pay = form.findViewById<View>(R.id.paymentBtn)
        c.click(pay)
        assertEquals(c.activity.getString(R.string.please_select_a_country), c.toast())

        c.click(form.findViewById(R.id.etCardCountry))
        val countries = list(c.fragment("PaymentSelectCardFragment"))
        // The country picker lists every entry of the countries asset.
        assertEquals(assetSize(c, "countries.json"), countries.adapter!!.itemCount)
        c.clickRow(countries, 0)                                   // Australia, which has states
        assertEquals("Australia", form.findViewById<TextView>(R.id.etCardCountry).text.toString())
        c.click(pay)
        assertEquals(c.activity.getString(R.string.please_select_a_state), c.toast())

        c.click(form.findViewById(R.id.etCardState))
        c.clickRow(list(c.fragment("PaymentSelectProvinceFragment")), 1)   // New South Wales
        assertEquals("New South Wales", form.findViewById<TextView>(R.id.etCardState).text.toString())
        form.type(R.id.etCardCity, "Sydney")
        form.type(R.id.etCardZipCode, "2000")
        c.click(pay)
        c.waitUntil { c.payments().isNotEmpty() }
        val address = c.payments().single().getAsJsonObject("billingAddress")
        // The form shows names but sends codes: Australia goes out as "AU" and New South Wales as
        // "NSW".
        assertEquals(listOf("AU", "NSW"), listOf(address.get("country").asString, address.get("state").asString))
    }

    @Test
    fun phoneCodePickerFillsTheCode() {
        val c = Checkout(gateway)
        // Turns on the phone field, whose code button starts from the order's trade country.
        gateway.configureOrder(c.token) { defaultShowPhone = true }
        c.open()
        val form = openAddCard(c)
        val code = form.findViewById<TextView>(R.id.btnPhoneCode)
        assertEquals("+1", code.text.toString())                  // the order's trade country, US
        c.click(code)
        val codes = list(c.fragment("PaymentSelectPhoneCodeFragment"))
        // The code picker lists every entry of the phone codes asset.
        assertEquals(assetSize(c, "phone_codes.json"), codes.adapter!!.itemCount)
        c.clickRow(codes, 4)                                       // France
        assertEquals("+33", code.text.toString())
    }

    // ---- more cards (jobs 9, 10) ----

    @Test
    fun moreCardsPaysWithTheSelectedCard() {
        val c = Checkout(gateway)
        val more = openMoreCards(c)
        // Three rows, so the sheet lists every saved card, including the one added by the helper.
        assertEquals(3, list(more).adapter!!.itemCount)
        c.clickRow(list(more), 1)                                  // the card-on-file card: no CVV asked
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        // The sent token matches the gateway's card at index 1, so rows follow the order's card
        // order.
        assertEquals(gateway.savedCards(c.token)[1].token, c.sentCard().get("cardToken").asString)
    }

    @Test
    fun deletingACardThereRemovesItFromTheListAndTheOrder() {
        val c = Checkout(gateway)
        val more = openMoreCards(c)
        val second = gateway.savedCards(c.token)[1].token
        // The chosen card is row 1 and row 0 is deleted, so the test checks that the selection
        // follows its card rather than staying at a position.
        c.clickRow(list(more), 1)
        c.click(list(more).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.imageCardMore))
        c.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm))
        c.waitUntil { list(more).adapter!!.itemCount == 2 }
        assertEquals(2, gateway.savedCards(c.token).size)
        // Both the gateway and the order sheet's order data now hold two cards, so the delete
        // reached the server and the sheet's copy of the order.
        assertEquals(2, c.sheet().orderInfoData.cardInfo!!.size)
        // The order sheet re-rendered through its refresh listener: two cards need no "view more".
        assertEquals(View.GONE, c.sheet().requireView().findViewById<View>(R.id.tvViewMore).visibility)
        assertEquals(second, c.sheet().cardAdapter!!.getItem(0)!!.token)
        // The selection moved up with the card chosen before the delete.
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        assertEquals(second, c.sentCard().get("cardToken").asString)
    }

    @Test
    fun afterADeleteThereTheOrderSheetPaysWithTheCardItSelected() {
        val c = Checkout(gateway)
        gateway.configureOrder(c.token) { savedCards += savedCards[0].copy(token = newCardToken(), number = "4012888888881881") }
        c.open()
        c.clickRow(list(c.sheet()), 1)                             // the card-on-file card
        val chosen = gateway.savedCards(c.token)[1].token
        c.click(c.sheet().requireView().findViewById(R.id.tvViewMore))
        val more = c.fragment<PaymentMoreCardFragment>("PaymentMoreCardFragment")
        c.click(list(more).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.imageCardMore))
        c.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm))
        c.waitUntil { list(more).adapter!!.itemCount == 2 }
        c.click(more.requireView().findViewById(R.id.ivBack))
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.resultType() != null }
        assertEquals(chosen, c.sentCard().get("cardToken").asString)
    }

    @Test
    fun closedCardSheetsLeaveThreeDsToTheOrderSheet() {
        gateway.require3ds = true
        val c = Checkout(gateway)
        val more = openMoreCards(c)
        c.click(more.requireView().findViewById(R.id.ivBack))
        c.click(openAddCard(c).findViewById(R.id.ivBack))
        c.clickRow(c.sheet().requireView().findViewById(R.id.paymentCardRv), 1)
        c.click(c.sheet().paymentBtn)
        c.passThreeDs()
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
    }

    // ---- CVV re-entry (job 11) ----

    @Test
    fun cvvSheetRefusesTwoDigitsAndPaysWithThree() {
        val c = Checkout(gateway)
        // Asking for the CVV always makes even the card-on-file card at row 1 open the CVV sheet.
        val more = openMoreCards(c) { cofCheckCvv = "Always" }
        c.clickRow(list(more), 1)
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        val form = c.fragment<PaymentCardCvvFragment>("PaymentCardCvvFragment").requireView()
        assertFalse(form.findViewById<View>(R.id.etCardDate).isEnabled)      // the saved expiry, locked
        form.type(R.id.etCardCvv, "12")
        c.click(form.findViewById(R.id.paymentBtn))
        assertEquals(c.activity.getString(R.string.please_enter_the_correct_cvv_format), c.toast())
        // A two-digit CVV is refused with a toast and nothing is paid; the same sheet then accepts
        // three digits.
        assertTrue(c.payments().isEmpty())
        form.type(R.id.etCardCvv, "123")
        c.click(form.findViewById(R.id.paymentBtn))
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        assertEquals("123", c.sentCard().get("cardCvv").asString)
        // The billing city comes from the saved card, as the CVV sheet collects no address.
        assertEquals("Austin", c.payments().single().getAsJsonObject("billingAddress").get("city").asString)
    }

    @Test
    fun cvvSheetQueriesTheResultAfterThreeDs() {
        gateway.require3ds = true
        val c = Checkout(gateway)
        val more = openMoreCards(c)
        c.clickRow(list(more), 0)                                  // a remembered card: the CVV is asked
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        val form = c.fragment<PaymentCardCvvFragment>("PaymentCardCvvFragment").requireView()
        form.type(R.id.etCardCvv, "123")
        c.click(form.findViewById(R.id.paymentBtn))
        c.passThreeDs()
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        // After the challenge, the CVV sheet asks the gateway for the payment result before the
        // checkout reports it complete.
        assertTrue(gateway.requestsTo("v4/checkout/queryPaymentResult").isNotEmpty())
    }

    @Test
    fun afterLeavingTheCvvSheetTheMoreCardsSheetStillGetsItsThreeDsResult() {
        gateway.require3ds = true
        val c = Checkout(gateway)
        val more = openMoreCards(c)
        c.clickRow(list(more), 0)
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        // Leaving the CVV sheet by its back button returns to the more-cards sheet, which must
        // still receive the 3-D Secure result of its own later payment.
        c.click(c.fragment<PaymentCardCvvFragment>("PaymentCardCvvFragment").requireView().findViewById(R.id.ivBack))
        c.clickRow(list(more), 1)                                  // the card-on-file card, paid from this sheet
        c.click(more.requireView().findViewById(R.id.paymentBtn))
        c.passThreeDs()
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
    }
}
