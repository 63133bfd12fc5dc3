/*
 * Tests PPPayment's public entry points and the shared pieces around them. These include parceling
 * the config, the launch intent, the service and analytics URLs for each environment, failing
 * without launching, and delivering results to the callback. Other tests cover reading the version
 * from manifest meta-data, theming, masking HTTP logs and posting analytics events. Some tests
 * start from HostActivity or Checkout, while others build PPPayment directly on a bare activity.
 * Static state set by a test (the typeface provider and PaymentLog.enableLogger) is cleared in
 * @After, so it cannot change later tests.
 */
package com.soltelio.payment

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import api.ServiceHolder
import app.analytics.SlsTracker
import app.http.HttpClientProvider
import com.google.gson.JsonParser
import com.soltelio.example.HostActivity
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.logger.PaymentLog
import com.soltelio.payment.logger.PaymentLogger
import com.soltelio.payment.theme.BorderRadius
import com.soltelio.payment.theme.ThemeConfig
import com.soltelio.payment.theme.ThemeManager
import com.soltelio.payment.ui.PPPaymentActivity
import gateway.StandInGateway
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PPPaymentTest {
    private val gateway = StandInGateway(2048).apply { start() }

    @After
    fun stop() {
        gateway.shutdown()
        // Clears the provider that themeColourAndTypefaceReachTheSheet installs, since
        // ThemeManager keeps it statically.
        ThemeManager.setTypefaceProvider(null)
        PaymentLog.enableLogger = false
    }

    private val config = PaymentConfig(
        environment = Environment.SANDBOX,
        logEnabled = true,
        cardBinLength = 8,
        themeConfig = ThemeConfig("#FF8800", BorderRadius.FULL),
        paymentCallbackUrlScheme = "hostapp",
    )

    @Test
    fun configWithThemeCrossesParcelIntact() {
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Rewinding to 0 is required, or createFromParcel would read from the end of what was just
        // written.
        parcel.setDataPosition(0)
        // Comparison uses the data class equals, so the nested ThemeConfig must come back equal
        // too.
        assertEquals(config, PaymentConfig.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun presentStartsTheCheckoutForTheConfigsEnvironment() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.payment.presentPayment("tok_1", config)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(PPPaymentActivity::class.java.name, intent.component!!.className)
        assertEquals("tok_1", intent.getStringExtra("com.soltelio.payment.extra.TOKEN"))
        assertEquals(config, intent.getParcelableExtra("com.soltelio.payment.extra.CONFIG", PaymentConfig::class.java))
        // request() only builds the request for getOrderInfo, showing that the shared service was
        // pointed at the config's environment without any network call.
        val url = ServiceHolder.sharedService.getOrderInfo("tok_1").request().url.toString()
        assertTrue(url, url.startsWith(Environment.SANDBOX.baseUrl + "v4/checkout/getOrderInfo"))
        // The analytics base URL is chosen per environment, and a second presentPayment replaces
        // it, as the ONLINE_US check shows.
        assertEquals("https://analytics-test.example", SlsTracker.sessionContext!!.baseUrl)
        host.payment.presentPayment("tok_1", config.copy(environment = Environment.ONLINE_US))
        assertEquals("https://analytics.example", SlsTracker.sessionContext!!.baseUrl)
    }

    @Test
    fun blankTokenAndPlainActivityFailWithoutLaunching() {
        val results = mutableListOf<PaymentResult>()
        // A whitespace-only token fails on an AppCompatActivity, and a plain Activity fails even
        // with a valid token. Neither starts an activity, and each reports Failed to the callback.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        PPPayment(host, collect(results)).presentPayment("  ", PaymentConfig())

        val plain = Robolectric.buildActivity(Activity::class.java).create().get()
        PPPayment(plain, collect(results)).presentPayment("tok_1", PaymentConfig())

        assertEquals(2, results.size)
        assertTrue(results.all { it is PaymentResult.Failed })
        assertNull(shadowOf(host).nextStartedActivity)
        assertNull(shadowOf(plain).nextStartedActivity)
    }

    @Test
    fun activityResultsReachTheCallback() {
        val completed = Checkout(gateway).present()
        // present() without waiting for the order lets the test set the activity's result
        // directly.
        assertTrue(completed.activity.completePayment("PROCESSING"))
        assertFalse(completed.activity.failPayment("late"))          // only the first result counts
        assertEquals(PaymentResult.Completed("PROCESSING"), completed.deliverResult())

        val failed = Checkout(gateway).present().apply { activity.failPayment("declined") }
        // The failure message set on the activity arrives as the Failed result's error message.
        assertEquals("declined", (failed.deliverResult() as PaymentResult.Failed).error.message)

        val closed = Checkout(gateway).open()
        // Closing the sheet gives Canceled rather than Failed.
        closed.click(closed.sheet().requireView().findViewById(R.id.ivClose))
        assertEquals(PaymentResult.Canceled, closed.deliverResult())
    }

    @Test
    fun versionComesFromTheHostManifest() {
        val app = RuntimeEnvironment.getApplication()
        // Without meta-data the version is "unknown". The private VERSION_META_KEY is read by
        // reflection so the test writes under the exact key the SDK looks up.
        assertEquals("unknown", PPPaymentSDK.version(app))
        val key = PPPaymentSDK::class.java.getDeclaredField("VERSION_META_KEY").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = bundleOf(key to "2.4.0")
        assertEquals("2.4.0", PPPaymentSDK.version(app))
    }

    @Test
    fun themeColourAndTypefaceReachTheSheet() {
        // Installed before opening so the sheet's views take the typeface as they are built.
        ThemeManager.setTypefaceProvider { Typeface.MONOSPACE }
        val c = Checkout(gateway).open(config.copy(environment = Environment.TEST))
        // current is the drawable for the button's present state, whose fill should be the theme
        // colour "#FF8800".
        val background = c.sheet().paymentBtn.findViewById<View>(R.id.llButton).background.current as GradientDrawable
        assertEquals(Color.parseColor("#FF8800"), background.color!!.defaultColor)
        // getChildAt(0) is the first laid-out saved-card row.
        val row = c.sheet().requireView().findViewById<RecyclerView>(R.id.paymentCardRv).getChildAt(0)
        assertEquals(Typeface.MONOSPACE, row.findViewById<TextView>(R.id.textCardNumber).typeface)
        assertEquals(Typeface.MONOSPACE, c.sheet().tvPaymentErrorHint.typeface)
    }

    @Test
    fun httpLogMasksCardNumberAndToken() {
        val logged = mutableListOf<String>()
        // Only d is recorded, because the HTTP log lines asserted below arrive through it.
        PaymentLog.setLogger(object : PaymentLogger {
            override fun v(msg: String) {}
            override fun d(msg: String) { logged += msg }
            override fun i(msg: String) {}
            override fun w(msg: String) {}
            override fun e(msg: String, tr: Throwable?) {}
        })
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // httpLogEnabled makes clients from HttpClientProvider write HTTP logs.
        host.payment.presentPayment("tok_1", config.copy(httpLogEnabled = true))
        val body = """{"cardNumber":"4111111111111111","token":"tok_secret_42"}"""
        HttpClientProvider.createHttpClient().newCall(
            Request.Builder().url(gateway.baseUrl + "v4/queryCardBin").post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        val request = logged.single { it.startsWith("HTTP Request") }
        // Masking keeps the last four characters behind "***". For example, 4111111111111111
        // becomes ***1111 and tok_secret_42 becomes ***t_42.
        assertTrue(request, request.contains("\"cardNumber\":\"***1111\"") && request.contains("\"token\":\"***t_42\""))
        assertFalse(request.contains("4111111111111111") || request.contains("tok_secret_42"))
        // The order's answer, logged after its masked URL, keeps its headers and body.
        HttpClientProvider.createHttpClient().newCall(
            Request.Builder().url(gateway.baseUrl + "v4/checkout/getOrderInfo?token=tok_1").build()
        ).execute().close()
        val order = logged.last { it.startsWith("HTTP Response") && it.contains("getOrderInfo") }
        // The order token in the query is masked the same way (tok_1 becomes ***ok_1), while the
        // headers and the gateway's merchantDesc are left in the response log.
        assertTrue(order, order.contains("getOrderInfo?token=***ok_1\nHeaders:") && order.contains("\"merchantDesc\":\"Stand-in Store\""))
        assertFalse(order, order.contains("tok_1"))
    }

    @Test
    fun eventsReachTheAnalyticsEndpointWithoutTheToken() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.payment.presentPayment("tok_1", config)
        // gateway.baseUrl ends with a slash, and the analytics base URL is kept without one, as
        // the environment URLs asserted above show.
        SlsTracker.sessionContext = SlsTracker.sessionContext!!.copy(baseUrl = gateway.baseUrl.trimEnd('/'))
        SlsTracker.trackEvent("pay_submit", mapOf("token" to "tok_1", "source" to "test"))
        val end = System.currentTimeMillis() + 10_000
        // Events are posted off the main thread, so the test polls the gateway for up to 10 s
        // instead of idling the looper.
        while (gateway.analytics.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // The upload is a JSON array of events, and each event's ext is a JSON object encoded as a
        // string, which is why it is parsed a second time.
        val event = JsonParser.parseString(gateway.analytics.single()).asJsonArray.single().asJsonObject
        assertEquals("pay_submit", event["tagId"].asString)
        val ext = JsonParser.parseString(event["ext"].asString).asJsonObject
        assertEquals("test", ext["source"].asString)
        assertFalse(ext.has("token"))
    }

    /**
     * Records every result in order, so tests can count them and check their types.
     */
    private fun collect(into: MutableList<PaymentResult>) = object : PaymentResultCallback {
        override fun onPaymentResult(result: PaymentResult) {
            into += result
        }
    }
}
