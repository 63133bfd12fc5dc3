/*
 * Covers the native Klarna path. Selecting the Klarna row starts a session, and the pay button is
 * enabled only once the session answer arrives. On pay, the static
 * KlarnaPaymentView.approvedAuthToken decides the result: a token means approval and a continue
 * request, while null means a failure shown on the sheet. Gateway flags klarnaBlankClientToken and
 * klarnaContinueAvailable send the payment to the ApmH5Fragment web page. The @After step clears
 * that static so an approval cannot leak into the next test.
 */
package com.soltelio.payment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.environment.KlarnaState
import com.google.gson.JsonParser
import com.klarna.mobile.sdk.api.payments.KlarnaPaymentView
import com.soltelio.payment.data.api.Environment
import gateway.StandInGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KlarnaTest {
    private val gateway = StandInGateway(2048).apply { start() }
    private val config = PaymentConfig(environment = Environment.TEST, paymentCallbackUrlScheme = "hostapp")
    private val continuePath = "v4/checkout/klarna/native/continue"

    @After
    fun stop() {
        KlarnaPaymentView.approvedAuthToken = null
        gateway.shutdown()
    }

    /**
     * Position 1 is Klarna because the default order lists PayPal first and Klarna second. The !!
     * fails the test if the list has not been laid out yet.
     */
    private fun klarnaRow(c: Checkout) = c.sheet().requireView().findViewById<RecyclerView>(R.id.paymentMethodRv)
        .findViewHolderForAdapterPosition(1)!!.itemView

    private fun label(c: Checkout) = c.sheet().paymentBtn.findViewById<TextView>(R.id.tvDsmBtn).text.toString()

    /** Opens the checkout, selects Klarna and waits until the pay button is enabled. */
    private fun selectKlarna(): Checkout {
        val c = Checkout(gateway).open(config)
        // Idling first lets the method list lay out, so klarnaRow can find its view holder.
        c.idle()
        c.click(klarnaRow(c))
        c.waitUntil { c.sheet().paymentBtn.isEnabled }
        return c
    }

    @Test
    fun readySessionEnablesPayAndApprovedAuthorizationContinuesToSuccess() {
        val c = Checkout(gateway).open(config)
        c.idle()
        klarnaRow(c).performClick()        // the session answer is not delivered before the looper idles
        val pay = c.sheet().paymentBtn
        assertEquals("Pay with Klarna", label(c))
        // Still disabled right after the click, because the session answer is delivered only when
        // the looper idles.
        assertFalse(pay.isEnabled)
        c.waitUntil { pay.isEnabled }
        assertEquals(KlarnaState.INITIALIZED, c.sheet().klarnaSession!!.state)

        // Set before the click so the authorization that pay triggers comes back approved with
        // this token.
        KlarnaPaymentView.approvedAuthToken = "auth_1"
        c.click(pay)
        c.waitUntil { c.resultType() != null }
        assertEquals(PaymentResult.Completed("SUCCESS"), c.deliverResult())
        val method = c.payments().single().getAsJsonObject("paymentMethod")
        val sent = JsonParser.parseString(gateway.requestsTo(continuePath).single().body).asJsonObject
        // The continue request has to reuse the session id and client token that the SDK put into
        // its payment request, plus the approved token.
        assertEquals(method.get("klarnaSessionId"), sent.get("sessionId"))
        assertEquals("auth_1", sent.get("authorizationToken").asString)
        assertEquals(method.get("klarnaClientToken"), sent.get("clientToken"))
    }

    @Test
    fun notApprovedShowsTheFailureAndCanPayAgain() {
        val c = selectKlarna()
        // Running the attempt twice proves that a failure restores the label and re-enables the
        // button, so a second pay sends a second payment request.
        repeat(2) {
            c.click(c.sheet().paymentBtn)
            c.waitUntil { c.sheet().tvPaymentErrorHint.text.isNotEmpty() }
            assertEquals("Klarna payment failed", c.sheet().tvPaymentErrorHint.text.toString())
            assertEquals("Pay with Klarna", label(c))
            assertTrue(c.sheet().paymentBtn.isEnabled)
        }
        assertEquals(2, c.payments().size)
        assertTrue(gateway.requestsTo(continuePath).isEmpty())
        assertEquals(null, c.resultType())
    }

    @Test
    fun blankClientTokenFallsBackToTheWebPage() {
        // With a blank client token the SDK falls back to the web page, and its payment request
        // carries no klarnaSessionId.
        gateway.klarnaBlankClientToken = true
        val c = selectKlarna()
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.shown("ApmH5Fragment") }
        assertFalse(c.payments().single().getAsJsonObject("paymentMethod").has("klarnaSessionId"))
    }

    @Test
    fun unavailableContinueOpensTheWebPage() {
        gateway.klarnaContinueAvailable = false
        val c = selectKlarna()
        c.click(c.sheet().paymentBtn)
        c.waitUntil { c.shown("ApmH5Fragment") }
        assertTrue(gateway.requestsTo(continuePath).isEmpty())
    }

    @Test
    fun sessionReturnUrlMarksItReturnedAndAnUnrelatedUrlDoesNot() {
        val c = selectKlarna()
        // query holds only the first value of each parameter, as GatewayRequest records it.
        val returnUrl = gateway.requestsTo("v4/checkout/klarna/native/session").single().query["appReturnUrl"]
        assertEquals("hostapp://payment-sdk/return", returnUrl)
        // Only the session's own return URL is claimed. It moves the session to RETURNED_TO_APP,
        // while an unrelated URL returns false.
        assertFalse(PPPayment.handleReturnUrl("https://shop.example/return"))
        assertTrue(PPPayment.handleReturnUrl(returnUrl))
        assertEquals(KlarnaState.RETURNED_TO_APP, c.sheet().klarnaSession!!.state)
    }
}
