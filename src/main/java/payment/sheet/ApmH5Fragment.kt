/*
 * Hosts an alternative-payment web page in a bottom sheet expanded to 90% of the screen height.
 * setUp loads the URL from the "apmH5Url" argument into a WebView, and its ApmWebViewClient ends
 * the flow when a result URL is reached; the close icon ends it otherwise. Both paths check and
 * set completed, so the parent gets at most one "result_apm_h5" result: true when a result URL was
 * reached, false when the user closed the sheet.
 */
package payment.sheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soltelio.payment.R

class ApmH5Fragment : BaseSheetFragment(R.layout.fragment_payment_h5), View.OnClickListener {

    private lateinit var ivClose: ImageView
    private lateinit var webView: WebView

    private lateinit var paymentUrl: String

    /**
     * It is internal so ApmWebViewClient can read and set it. It stays false until a result has
     * been posted.
     */
    internal var completed: Boolean = false

    companion object {
        /**
         * For example, a 2000 px display gives 1800 px max and peak height, after which the sheet
         * is set to full height and expanded. If the sheet view is not found, nothing changes.
         */
        private fun expandBottomSheet(dialog: Dialog, fragment: ApmH5Fragment, di: DialogInterface) {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                val screenHeight = fragment.resources.displayMetrics.heightPixels
                val height = (screenHeight * 0.90).toInt()

                behavior.setMaxHeight(height)
                behavior.setPeekHeight(height)

                bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun configureDialog(dialog: BottomSheetDialog) {
        dialog.setOnShowListener { di: DialogInterface -> expandBottomSheet(dialog, this, di) }
    }

    override fun bindViews(view: View) {
        ivClose = view.findViewById(R.id.ivClose)
        webView = view.findViewById(R.id.paymentWebView)

        ivClose.setOnClickListener(this)
    }

    override fun setUp() {
        // A missing argument gives an empty string, which is still loaded.
        paymentUrl = arguments?.getString("apmH5Url").orEmpty()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            allowFileAccess = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = ApmWebViewClient(this)

        webView.loadUrl(paymentUrl)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivClose -> {
                // The sheet is dismissed first, and the false result follows only if
                // ApmWebViewClient has not already posted one.
                dismiss()
                if (!completed) {
                    completed = true
                    val result = Bundle()
                    result.putBoolean("apmH5CompletedByResultUrl", false)
                    parentFragmentManager.setFragmentResult("result_apm_h5", result)
                }
            }
        }
    }
}
