/*
 * Exercises the Google Pay button on the order sheet through a PaymentsClient whose static
 * readyToPay and paymentDataJson fields decide whether the wallet is ready and what it hands back.
 * Each test shapes the gateway's order, opens a Checkout and waits until the error hint begins
 * with "Google Pay" before asserting. Because those statics live for the whole JVM, the @After
 * step clears them and stops the gateway.
 */
package com.soltelio.payment

import android.view.View
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.button.PayButton
import gateway.StandInGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePayTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started gateway.
     */
    private val gateway = StandInGateway(2048).apply { start() }

    @After
    fun reset() {
        // Reset here because a test that leaves the wallet ready would change what the next test's
        // sheet shows.
        PaymentsClient.readyToPay = false
        PaymentsClient.paymentDataJson = null
        gateway.shutdown()
    }

    private fun button(c: Checkout) = c.sheet().requireView().findViewById<PayButton>(R.id.googlePayButton)
    private fun hint(c: Checkout) = c.sheet().tvPaymentErrorHint.text.toString()

    /** Opens the sheet for an order changed by [order] and waits until the wallet's readiness is shown. */
    private fun open(order: gateway.OrderSettings.() -> Unit = {}): Checkout {
        val c = Checkout(gateway)
        gateway.configureOrder(c.token, order)
        // Returns only once the hint starts with "Google Pay", so assertions run after the wallet
        // check has reached the sheet.
        return c.open().apply { waitUntil { hint(this).startsWith("Google Pay") } }
    }

    private fun paid(token: String?) {
        PaymentsClient.readyToPay = true
        // A null token leaves paymentDataJson null, which canceledWalletSendsNothing relies on to
        // get the cancel hint.
        PaymentsClient.paymentDataJson = token?.let { """{"paymentMethodData":{"tokenizationData":{"token":"$it"}}}""" }
    }

    @Test
    fun unpaidWalletHidesTheButton() {
        val c = open()
        assertEquals("Google Pay 不可用", hint(c))
        assertEquals(View.GONE, button(c).visibility)
    }

    @Test
    fun incompleteConfigurationGivesItsMessage() {
        // googlePayWithout drops that field from the order's googlePayExtend, so the sheet keeps
        // the button hidden.
        val noGateway = open { googlePayWithout = "gateway" }
        assertEquals("Google Pay 配置不完整", hint(noGateway))
        assertEquals(View.GONE, button(noGateway).visibility)

        // With the wallet ready the button can be clicked, yet a missing merchantName still gives
        // the same message and sends no payment request.
        paid("gp_token_1")
        val noMerchantName = open { googlePayWithout = "merchantName" }
        noMerchantName.click(button(noMerchantName))
        assertEquals("Google Pay 配置不完整", hint(noMerchantName))
        assertTrue(noMerchantName.payments().isEmpty())
    }

    @Test
    fun tokenBecomesAPayment() {
        paid("gp_token_1")
        val c = open()
        assertEquals(View.VISIBLE, button(c).visibility)
        c.click(button(c))
        c.waitUntil { c.resultType() != null }
        assertEquals("COMPLETED", c.resultType())
        val method = c.payments().single().getAsJsonObject("paymentMethod")
        assertEquals("GooglePay", method.get("type").asString)
        // The wallet's token reaches the gateway unchanged as googleEncryptToken.
        assertEquals("gp_token_1", method.getAsJsonObject("googlePay").get("googleEncryptToken").asString)
    }

    @Test
    fun canceledWalletSendsNothing() {
        paid(null)
        val c = open()
        c.click(button(c))
        c.waitUntil { hint(c) == "用户取消" }
        assertTrue(c.payments().isEmpty())
    }
}
