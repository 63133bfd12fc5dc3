/*
 * Shows a 3-D Secure challenge page in a bottom sheet that opens at 90% of the screen height.
 * setUp reads the redirect URL, source and payment method from the fragment arguments, creates a
 * Payment3DSSession for that URL, and loads the page in a WebView driven by ThreeDsWebViewClient.
 * setUp uses webView, so bindViews must already have assigned it. Closing with the back icon
 * reports a user cancel, then posts a "result_3ds" result with is_3ds set to false, but only if no
 * result was sent before.
 */
package payment.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import app.analytics.Payment3DSSession
import app.analytics.SlsTracker
import app.analytics.TrackingParams
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soltelio.payment.R

class ThreeDsFragment : BaseSheetFragment(R.layout.fragment_payment_3ds), View.OnClickListener {
    private lateinit var ivBack: ImageView
    private lateinit var webView: WebView

    internal lateinit var redirectUrl: String
    internal lateinit var source: String
    internal var paymentMethod: String? = null

    internal var pageLoadSession: Payment3DSSession? = null
    /**
     * Set once a result has been delivered. It keeps the cancel event and the "result_3ds" result
     * from being sent a second time.
     */
    internal var finished = false

    companion object {
        /**
         * Sizes the sheet to 90% of the display height; for example, 2400 px gives 2160 px for
         * both max and peak height. It then forces MATCH_PARENT and the expanded state so the
         * sheet opens fully. If no design_bottom_sheet view is found, nothing changes.
         */
        private fun expandBottomSheet(dialog: Dialog, fragment: ThreeDsFragment, di: DialogInterface) {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                val screenHeight = fragment.resources.displayMetrics.heightPixels
                val height = (screenHeight * 0.90).toInt()
                
                behavior.setMaxHeight(height)
                behavior.setPeekHeight(height)
                
                bottomSheet.layoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun configureDialog(dialog: BottomSheetDialog) {
        // The listener is used because the sheet view can only be found once the dialog is
        // showing.
        dialog.setOnShowListener { di: DialogInterface -> expandBottomSheet(dialog, this, di) }
    }

    override fun bindViews(view: View) {
        ivBack = view.findViewById(R.id.ivBack)
        webView = view.findViewById(R.id.webView)

        ivBack.setOnClickListener(this)
    }

    override fun setUp() {
        // Missing arguments become empty strings, so these lateinit fields are always set before
        // onClick reads them. An empty redirectUrl is still passed to loadUrl.
        redirectUrl = arguments?.getString("threeDRedirectUrl") ?: ""
        source = arguments?.getString("threeDSource") ?: ""
        paymentMethod = arguments?.getString("threeDPaymentMethod")

        pageLoadSession = Payment3DSSession(redirectUrl)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            allowFileAccess = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = ThreeDsWebViewClient(this)

        webView.loadUrl(redirectUrl)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                // The event records the page currently shown and falls back to the start URL when
                // the WebView reports none.
                if (!finished) {
                    SlsTracker.trackEvent(
                        tagId = "3ds_user_cancel",
                        ext = TrackingParams.buildTrackingParams(
                            paymentMethod,
                            source,
                            "close",
                            "cancel",
                            webView.url ?: redirectUrl
                        )
                    )
                }
                // The sheet is dismissed first. The result is still posted afterwards through
                // parentFragmentManager, guarded by finished.
                dismiss()
                if (!finished) {
                    finished = true
                    val result = Bundle()
                    result.putBoolean("is_3ds", false)
                    parentFragmentManager.setFragmentResult("result_3ds", result)
                }
            }
        }
    }
}
