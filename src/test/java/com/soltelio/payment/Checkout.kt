package com.soltelio.payment

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltelio.example.CheckoutExample
import com.soltelio.example.HostActivity
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.ui.PPPaymentActivity
import gateway.StandInGateway
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import payment.sheet.PaymentSheetFragment
import payment.sheet.ThreeDsFragment
import java.time.Duration

/**
 * Runs the SDK as a host app does, under Robolectric, against the stand-in gateway: HostActivity
 * presents the checkout, CheckoutApi is pointed at the gateway the way PPPayment builds it, and
 * PPPaymentActivity is started with the intent PPPayment launched.
 */
class Checkout(val gateway: StandInGateway) {
    val token = "tok_" + System.nanoTime()
    lateinit var host: HostActivity
    lateinit var launch: Intent
    lateinit var activity: PPPaymentActivity

    fun present(config: PaymentConfig = PaymentConfig(Environment.TEST)): Checkout {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.payment.presentPayment(token, config)
        CheckoutExample.pointCheckoutApiAt(gateway.baseUrl)
        launch = shadowOf(host).nextStartedActivityForResult.intent
        activity = Robolectric.buildActivity(PPPaymentActivity::class.java, launch).setup().get()
        return this
    }

    /** Presents and waits until the order is on the sheet. */
    fun open(config: PaymentConfig = PaymentConfig(Environment.TEST)): Checkout {
        present(config)
        waitUntil { sheet().paymentSheetLoading.visibility == View.GONE && isOrderShown() }
        return this
    }

    private fun isOrderShown() = (sheet().cardAdapter?.itemCount ?: 0) > 0 || sheet().tvPaymentErrorHint.text.isNotEmpty()

    fun sheet() = fragment<PaymentSheetFragment>("PaymentSheetFragment")

    @Suppress("UNCHECKED_CAST")
    fun <T : DialogFragment> fragment(tag: String): T =
        activity.supportFragmentManager.findFragmentByTag(tag) as T? ?: fail("no $tag shown") as Nothing

    fun shown(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.isAdded == true

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** Clicks row [position] of a laid-out list. */
    fun clickRow(list: RecyclerView, position: Int) {
        idle()
        click(list.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Idles the main looper until [done], letting network answers and background posts arrive. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the delayed finish after a completed payment run. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun resultType(): String? = shadowOf(activity).resultIntent?.getStringExtra("com.soltelio.payment.extra.RESULT_TYPE")

    /** Hands PPPaymentActivity's result back to the host, as the system does when it finishes. */
    fun deliverResult(): PaymentResult {
        shadowOf(host).receiveResult(launch, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        return host.results.last()
    }

    /** Bodies of the payment requests the gateway received, as JSON. */
    fun payments() = gateway.requestsTo("v4/checkout/payment").map { JsonParser.parseString(it.body).asJsonObject }

    /** The card fields of the last payment, decrypted with the private half of the order's key. */
    fun sentCard(): JsonObject = JsonParser.parseString(gateway.decrypt(
        payments().last().getAsJsonObject("cipherTextInfo").get("encryptedPayload").asString)).asJsonObject.getAsJsonObject("cardInfo")

    /**
     * Waits for the 3-D Secure sheet (shown by the order sheet, or inside the card sheet that paid),
     * lets the gateway settle its challenge page, and posts the page's result as the sheet does.
     */
    fun passThreeDs() {
        var page: ThreeDsFragment? = null
        waitUntil { threeDs(activity.supportFragmentManager).also { page = it } != null }
        OkHttpClient().newCall(Request.Builder().url(page!!.redirectUrl).build()).execute().close()
        page!!.parentFragmentManager.setFragmentResult("result_3ds", bundleOf("is_3ds" to true))
    }

    private fun threeDs(fm: FragmentManager): ThreeDsFragment? =
        fm.findFragmentByTag("Payment3DSFragment") as ThreeDsFragment?
            ?: fm.fragments.filter { it.isAdded }.firstNotNullOfOrNull { threeDs(it.childFragmentManager) }

    /** The text of the latest custom-view toast. */
    fun toast(): String = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_message).text.toString()

}
