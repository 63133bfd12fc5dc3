/*
 * Hosts the payment sheet and returns one payment result to its caller. onCreate reads a token and
 * a PaymentConfig from the launching intent and shows PaymentSheetFragment with them. Klarna
 * return URLs from the intent data are passed to KlarnaReturnUrlHandler, both at creation and when
 * a new intent arrives. completePayment and failPayment share a one-shot guard, so whichever runs
 * first sets the activity result and any later call returns false.
 */
package com.soltelio.payment.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.soltelio.payment.PaymentConfig
import com.soltelio.payment.R
import app.environment.KlarnaReturnUrlHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import payment.sheet.PaymentSheetFragment
import payment.sheet.SheetFlags

class PPPaymentActivity : AppCompatActivity() {
    /**
     * Shared by completePayment and failPayment: once handled is true, later calls return without
     * touching the result.
     */
    private val resultGuard = SheetFlags()
    /**
     * Holds the delayed-finish coroutine that completePayment starts, so that it can be cancelled.
     */
    private var resultJob: Job? = null
    internal var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KlarnaReturnUrlHandler.handleReturnUrl(intent?.data?.toString())

        // A missing extra becomes an empty string. When there is no intent data, a blank token
        // still reaches the sheet.
        val token = intent.getStringExtra("com.soltelio.payment.extra.TOKEN").orEmpty()
        if (token.isBlank() && intent.data != null) {
            // Deep-link launch without a token: close right away.
            finish()
            return
        }

        enableEdgeToEdge()
        setContentView(R.layout.activity_pp_payment)
        // Pads the root view by the system bar insets. The insets are returned without being
        // consumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            insets
        }

        // API 33 and above use the typed getParcelableExtra overload. A missing or null extra
        // falls back to a default PaymentConfig().
        val config = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("com.soltelio.payment.extra.CONFIG", PaymentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("com.soltelio.payment.extra.CONFIG") as PaymentConfig?
        } ?: PaymentConfig()

        // On recreation the FragmentManager restores the existing sheet, so it is only created and
        // shown on a fresh start.
        if (savedInstanceState == null) {
            val fragment: BottomSheetDialogFragment = PaymentSheetFragment()
            fragment.arguments = Bundle().apply {
                putString("arg_token", token)
                putParcelable("arg_config", config)
            }
            fragment.show(supportFragmentManager, "PaymentSheetFragment")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent() calls see this one, then forwards
        // its data URI to the Klarna handler.
        setIntent(intent)
        KlarnaReturnUrlHandler.handleReturnUrl(intent.data?.toString())
    }

    /**
     * Returns true only for the first result. The status field is still updated on a later call,
     * but the result intent is not.
     */
    fun completePayment(status: String): Boolean {
        if (status.isNotBlank()) {
            this.status = status
        }
        // Only the first result is delivered
        if (resultGuard.enabled) return false
        resultGuard.enabled = true
        // Cancels any pending delayed finish before a new one is scheduled.
        resultJob?.cancel()
        val data = Intent().apply {
            putExtra("com.soltelio.payment.extra.RESULT_TYPE", "COMPLETED")
            putExtra("com.soltelio.payment.extra.STATUS", status)
        }
        // Both outcomes use RESULT_OK, so the caller must read the RESULT_TYPE extra ("COMPLETED"
        // or "FAILED") to tell them apart.
        setResult(RESULT_OK, data)
        // The activity is not finished here. It finishes from the block launched in
        // lifecycleScope, which is cancelled if the lifecycle ends first.
        resultJob = lifecycleScope.launch(block = PaymentSheetFragment.finishAfterShortDelay(this))
        return true
    }

    fun failPayment(message: String, status: String? = null): Boolean {
        if (!(status?.isBlank() ?: true)) {
            this.status = status
        }
        if (resultGuard.enabled) return false
        resultGuard.enabled = true
        resultJob?.cancel()
        val data = Intent().apply {
            putExtra("com.soltelio.payment.extra.RESULT_TYPE", "FAILED")
            putExtra("com.soltelio.payment.extra.ERROR_MESSAGE", message)
        }
        // Unlike completePayment, this path finishes immediately after setting the result.
        setResult(RESULT_OK, data)
        finish()
        return true
    }

    companion object {
        private var resultCount = 0
    }
}
