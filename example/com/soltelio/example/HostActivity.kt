/*
 * A host app's part of the checkout, and no more: it creates PPPayment in onCreate (so that its
 * result launcher is registered in time) and presents the checkout for the token it was started
 * with. The PaymentResult comes back to onPaymentResult.
 */
package com.soltelio.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.soltelio.payment.PPPayment
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.PaymentResult
import com.soltelio.payment.PaymentResultCallback
import com.soltelio.payment.data.api.Environment

class HostActivity : ComponentActivity(), PaymentResultCallback {
    lateinit var payment: PPPayment
    val results = mutableListOf<PaymentResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        payment = PPPayment(this, this)
        intent.getStringExtra(EXTRA_TOKEN)?.let { payment.presentPayment(it, PaymentConfig(Environment.TEST)) }
    }

    override fun onPaymentResult(result: PaymentResult) {
        results += result
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
