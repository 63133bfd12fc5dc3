/*
 * Drives a 3DS WebView for a ThreeDsFragment. It closes the sheet and posts a single result_3ds
 * fragment result when navigation leaves the current page or targets a result URL. It
 * also sends at most one page-load outcome, success or failure, to SlsTracker. The fragment's
 * finished flag and its pageLoadSession.logged flag are the shared state: once finished is set,
 * load events are ignored, and once logged is set, no second outcome is sent.
 */
package payment.sheet

import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.analytics.SlsTracker
import app.analytics.TrackingParams

class ThreeDsWebViewClient(
    val fragment: ThreeDsFragment
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        val requestUrl = request.url.toString()
        val currentUrl = view?.originalUrl.orEmpty()
        val leavesCurrentPage = currentUrl.isNotEmpty() && currentUrl != requestUrl
        if (!leavesCurrentPage) {
            val isResultUrl = SafePayResultUrls.resultUrls.any { requestUrl.contains(it) }
            // Returning false lets the WebView load the URL itself when it matches no
            // result URL and is not a departure from the current page.
            if (!isResultUrl) return false
        }
        // 页面跳转离开或命中回跳地址：关闭弹窗并只回传一次 3DS 结果
        fragment.dismiss()
        // The finished flag lets repeated intercepted navigations deliver result_3ds only once,
        // while dismiss runs on every interception.
        if (!fragment.finished) {
            fragment.finished = true
            val bundle = Bundle().apply { putBoolean("is_3ds", true) }
            fragment.parentFragmentManager.setFragmentResult("result_3ds", bundle)
        }
        // Returning true stops the WebView from loading the intercepted URL.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (fragment.finished) return
        val pageLoadSession = fragment.pageLoadSession ?: return
        // pageLoadSession.logged is shared with the three error callbacks, so whichever of success
        // or failure arrives first is the only page-load event sent.
        if (pageLoadSession.logged) return
        pageLoadSession.logged = true
        SlsTracker.trackEvent(
            "3ds_page_load_success",
            TrackingParams.buildTrackingParams(
                fragment.paymentMethod,
                fragment.source,
                "page_load",
                "success",
                url ?: fragment.redirectUrl
            )
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        if (fragment.finished) return
        val pageLoadSession = fragment.pageLoadSession ?: return
        // Failures of subresources such as images or scripts are ignored, and only the main
        // document counts as a page-load failure.
        if (!request.isForMainFrame) return
        if (pageLoadSession.logged) return
        pageLoadSession.logged = true
        val extra = TrackingParams.buildTrackingParams(
            fragment.paymentMethod,
            fragment.source,
            "page_load",
            "fail",
            request.url.toString()
        ).toMutableMap()
        extra["errorType"] = "load_error"
        extra["errorCode"] = error.errorCode
        error.description?.toString()?.let { if (it.isNotBlank()) extra["errorMessage"] = it }
        SlsTracker.trackEvent("3ds_page_load_fail", extra)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (fragment.finished) return
        val pageLoadSession = fragment.pageLoadSession ?: return
        if (!request.isForMainFrame) return
        if (pageLoadSession.logged) return
        pageLoadSession.logged = true
        val extra = TrackingParams.buildTrackingParams(
            fragment.paymentMethod,
            fragment.source,
            "page_load",
            "fail",
            request.url.toString()
        ).toMutableMap()
        extra["errorType"] = "http_error"
        // Here errorCode is the HTTP status, for example 404, and errorType tells it apart from
        // WebView load errors.
        extra["errorCode"] = errorResponse.statusCode
        errorResponse.reasonPhrase?.let { if (it.isNotBlank()) extra["errorMessage"] = it }
        SlsTracker.trackEvent("3ds_page_load_fail", extra)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (fragment.finished) {
            super.onReceivedSslError(view, handler, error)
            return
        }
        val pageLoadSession = fragment.pageLoadSession ?: return
        val errUrl = error?.url
        val viewUrl = view?.url
        if (!pageLoadSession.logged) {
            val sanitizedError = TrackingParams.parseUrlParts(errUrl)
            // An error URL that parses to neither host nor path cannot be matched, so it is never
            // logged.
            if (sanitizedError.host.isNotEmpty() || sanitizedError.path.isNotEmpty()) {
                val sanitizedView = TrackingParams.parseUrlParts(viewUrl)
                // 只记录主页面地址上的 SSL 错误
                val match = sanitizedError == pageLoadSession.sanitizedUrl ||
                    ((sanitizedView.host.isNotEmpty() || sanitizedView.path.isNotEmpty()) &&
                        sanitizedError == sanitizedView)
                if (match) {
                    pageLoadSession.logged = true
                    val extra = TrackingParams.buildTrackingParams(
                        fragment.paymentMethod,
                        fragment.source,
                        "page_load",
                        "fail",
                        errUrl ?: viewUrl ?: fragment.redirectUrl
                    ).toMutableMap()
                    extra["errorType"] = "ssl_error"
                    error?.primaryError?.let { extra["errorCode"] = it }
                    error?.toString()?.let { if (it.isNotBlank()) extra["errorMessage"] = it }
                    SlsTracker.trackEvent("3ds_page_load_fail", extra)
                }
            }
        }
        // Default handling runs on every path, so logging never changes how the SSL error is
        // resolved.
        super.onReceivedSslError(view, handler, error)
    }
}
