package com.soltelio.payment

import android.app.Activity
import android.os.Parcel
import androidx.appcompat.app.AppCompatActivity
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.theme.BorderRadius
import com.soltelio.payment.theme.ThemeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PPPaymentTest {

    @Test
    fun configWithThemeCrossesParcelIntact() {
        val config = PaymentConfig(
            environment = Environment.TEST_SG,
            logEnabled = true,
            httpLogEnabled = false,
            cardBinLength = 8,
            themeConfig = ThemeConfig("#FF8800", BorderRadius.FULL),
            paymentCallbackUrlScheme = "hostapp",
        )
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(config, PaymentConfig.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun blankTokenAndPlainActivityFailWithoutLaunching() {
        val results = mutableListOf<PaymentResult>()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        PPPayment(host, collect(results)).presentPayment("  ", PaymentConfig())

        val plain = Robolectric.buildActivity(Activity::class.java).create().get()
        PPPayment(plain, collect(results)).presentPayment("tok_1", PaymentConfig())

        assertEquals(2, results.size)
        assertTrue(results.all { it is PaymentResult.Failed })
        assertNull(shadowOf(host).nextStartedActivity)
        assertNull(shadowOf(plain).nextStartedActivity)
    }

    private fun collect(into: MutableList<PaymentResult>) = object : PaymentResultCallback {
        override fun onPaymentResult(result: PaymentResult) {
            into += result
        }
    }
}
