/*
 * Drives the order sheet against the gateway's default order: two saved cards (a RememberCard VISA
 * and a CardOnFile Mastercard), PayPal and Klarna as methods, and 23.31 USD. Each test opens a
 * fresh Checkout and follows one outcome: a saved-card success that finishes the activity, a
 * declined card that keeps the sheet, a 3-D Secure challenge, a web-page method, deleting a card,
 * or an order that fails to load.
 */
package com.soltelio.payment

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import gateway.StandInGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import payment.sheet.ApmH5Fragment

@RunWith(RobolectricTestRunner::class)
class PaymentSheetTest {
    private val gateway = StandInGateway(2048).apply { start() }

    @After
    fun stop() = gateway.shutdown()

    private fun cards(c: Checkout) = c.sheet().requireView().findViewById<RecyclerView>(com.soltelio.payment.R.id.paymentCardRv)
    private fun methods(c: Checkout) = c.sheet().requireView().findViewById<RecyclerView>(com.soltelio.payment.R.id.paymentMethodRv)

    @Test
    fun orderRendersSavedCardsAndMethods() {
        val c = Checkout(gateway).open()
        val sheet = c.sheet()
        // Two rows come from OrderSettings.defaultCards, and the pay label is built from the
        // order's amount and currency.
        assertEquals(2, sheet.cardAdapter!!.itemCount)
        assertEquals(listOf("PayPal", "Klarna"), (0 until methods(c).adapter!!.itemCount).map {
            methods(c).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textMethodName).text.toString()
        })
        assertEquals("PAY 23.31 USD", sheet.paymentBtn.findViewById<TextView>(R.id.tvDsmBtn).text.toString())
    }

    @Test
    fun savedCardSuccessCompletesTheActivity() {
        val c = Checkout(gateway).open()
        // The default cofCheckCvv is "Never", which is why this card skips the CVV.
        c.clickRow(cards(c), 1)            // the card-on-file card: no CVV asked
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        assertTrue(c.payments().single().getAsJsonObject("device").get("fingerPrint").asString.startsWith("examplecb"))
        // Advances the main looper clock 1600 ms so the finish posted after a completed payment
        // runs.
        c.idleFor(1600)
        assertTrue(c.activity.isFinishing)
        assertEquals(PaymentResult.Completed("SUCCESS"), c.deliverResult())
    }

    @Test
    fun failedPaymentShowsTheReasonAndKeepsTheSheet() {
        gateway.configureOrder("unused") {}
        val c = Checkout(gateway)
        // expireYear "2020" with month "08" gives YearMonth 2020-08, which is before now, so
        // expiryProblem returns "Card expired" and the payment is declined.
        gateway.configureOrder(c.token) { savedCards[1] = savedCards[1].copy(expireYear = "2020") }
        c.open()
        c.clickRow(cards(c), 1)
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.sheet().tvPaymentErrorHint.text.isNotEmpty() }
        assertEquals("Card expired", c.sheet().tvPaymentErrorHint.text.toString())
        assertFalse(c.activity.isFinishing)
        assertEquals(null, c.resultType())
    }

    @Test
    fun threeDsResultIsQueried() {
        // require3ds makes the gateway answer with a challenge. passThreeDs settles the challenge
        // page and posts the sheet's result, after which the SDK queries the payment result.
        gateway.require3ds = true
        val c = Checkout(gateway).open()
        c.clickRow(cards(c), 1)
        c.click(c.sheet().paymentBtn)
        c.passThreeDs()
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        assertTrue(gateway.requestsTo("v4/checkout/queryPaymentResult").isNotEmpty())
    }

    @Test
    fun webPageMethodOpensThePageAndQueriesTheResult() {
        val c = Checkout(gateway).open()
        c.clickRow(methods(c), 0)          // PayPal
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.shown("ApmH5Fragment") }
        // apmH5Url is the page the sheet opened. Fetching it lets the gateway settle the pending
        // payment before the page's result is posted.
        val page = c.fragment<ApmH5Fragment>("ApmH5Fragment").requireArguments().getString("apmH5Url")!!
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(page).build()).execute().close()
        c.activity.supportFragmentManager.setFragmentResult("result_apm_h5", bundleOf("apmH5CompletedByResultUrl" to true))
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
    }

    @Test
    fun deletingACardRemovesIt() {
        val c = Checkout(gateway).open()
        // The more icon on the first card opens a confirm dialog. Confirming removes the card both
        // from the sheet's order data and from the gateway's saved cards.
        c.click(cards(c).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.imageCardMore))
        val dialog = ShadowDialog.getLatestDialog()
        c.click(dialog.findViewById(R.id.btn_confirm))
        c.waitUntil { c.sheet().cardAdapter!!.itemCount == 1 }
        assertEquals(1, c.sheet().orderInfoData.cardInfo!!.size)
        assertEquals(1, gateway.savedCards(c.token).size)
    }

    @Test
    fun orderErrorFailsWithItsMessage() {
        val c = Checkout(gateway)
        // Rejected before present, so the first getOrderInfo fails and the activity finishes with
        // FAILED and the gateway's message.
        gateway.rejectOrder(c.token, 4001, "Order not found")
        c.present()
        c.waitUntil { c.resultType() != null }
        assertEquals("FAILED", c.resultType())
        assertEquals("Order not found", shadowOf(c.activity).resultIntent.getStringExtra("com.soltelio.payment.extra.ERROR_MESSAGE"))
        assertTrue(c.activity.isFinishing)
    }
}
