/*
 * Watches navigation in the payment web page. When a URL contains any entry of
 * SafePayResultUrls.resultUrls, it closes the host sheet, posts "result_apm_h5" with true if no
 * result was sent yet, and stops that URL from loading. Every other URL loads normally.
 */
package payment.sheet

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ApmWebViewClient(private val host: ApmH5Fragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (SafePayResultUrls.resultUrls.any { url.contains(it) }) {
            host.dismiss()
            // The completed flag is shared with ApmH5Fragment's close button, so only one result
            // ever reaches the parent.
            if (!host.completed) {
                host.completed = true
                val extras = Bundle()
                extras.putBoolean("apmH5CompletedByResultUrl", true)
                host.parentFragmentManager.setFragmentResult("result_apm_h5", extras)
            }
            return true
        }
        return false
    }
}
