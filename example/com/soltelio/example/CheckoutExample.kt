/*
 * The smallest runner of the example, under Robolectric: it starts HostActivity with a token (the
 * host presents the checkout), points the SDK's CheckoutApi at the stand-in gateway after
 * presentPayment has set it up, lets PPPaymentActivity run, taps a saved card and pay as a user
 * would, and prints the PaymentResult that the host's callback receives.
 *
 *   mvn -B test -Dtest=CheckoutExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.soltelio.example

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import api.CheckoutApi
import api.ServiceHolder
import app.http.HttpClientProvider
import com.google.gson.GsonBuilder
import com.soltelio.payment.R
import com.soltelio.payment.ui.PPPaymentActivity
import gateway.StandInGateway
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    @Test
    fun run() {
        val gateway = StandInGateway().apply { start() }
        val start = Intent().putExtra(HostActivity.EXTRA_TOKEN, "tok_example")
        val host = Robolectric.buildActivity(HostActivity::class.java, start).setup().get()
        pointCheckoutApiAt(gateway.baseUrl)

        val launched = shadowOf(host).nextStartedActivityForResult.intent
        val checkout = Robolectric.buildActivity(PPPaymentActivity::class.java, launched).setup().get()
        val cards = { checkout.findViewInDialogs<RecyclerView>(R.id.paymentCardRv) }
        runUntil { (cards()?.childCount ?: 0) > 1 }
        cards()!!.getChildAt(1).performClick()                   // the card kept on file
        checkout.findViewInDialogs<View>(R.id.paymentBtn)!!.performClick()
        runUntil { shadowOf(checkout).resultIntent != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        shadowOf(host).receiveResult(launched, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        println("PaymentResult received by the host: ${host.results.single()}")
        gateway.shutdown()
    }

    private fun <T : View> PPPaymentActivity.findViewInDialogs(id: Int): T? =
        supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<T>(id) }

    /** Idles the main looper until [done], letting the gateway's answers arrive. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        /**
         * The CheckoutApi that PPPayment builds, with the SDK's own client, at the stand-in gateway.
         * On a device Retrofit answers on the main thread; under Robolectric (not Dalvik) it has to
         * be told so.
         */
        fun pointCheckoutApiAt(baseUrl: String) {
            val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
            ServiceHolder.sharedService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HttpClientProvider.httpClient.value)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(CheckoutApi::class.java)
        }
    }
}
