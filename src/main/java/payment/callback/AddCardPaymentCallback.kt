/*
 * Handles the reply to the add-card payment request. Every failure is logged through
 * AddCardTracker with api "payment", a stage tag and the elapsed time, then shown through
 * showError on the fragment. A code-200 reply with data takes one of two paths. If it has a 3-D
 * Secure redirect, the redirect goes to ThreeDsLauncher. Otherwise the final status goes to
 * AddCardFragment.onPaymentResult. startTime must be a System.nanoTime() reading taken when the
 * call is sent.
 */
package payment.callback

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.PayResponseData
import payment.sheet.AddCardFragment
import payment.sheet.ThreeDsLauncher
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddCardPaymentCallback(
    private val presenter: AddCardTracker,
    private val startTime: Long
) : Callback<ApiResponse<PayResponseData>> {

    override fun onResponse(call: Call<ApiResponse<PayResponseData>>, response: Response<ApiResponse<PayResponseData>>) {
        // Converts nanoseconds elapsed since startTime to milliseconds, clamped at zero so a
        // negative duration is never logged; for example, a difference of 1,500,000,000 ns gives
        // 1500 ms.
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            // A null body also lands here, because null?.code is not 200; the message then falls
            // back to the HTTP reason phrase.
            if (result?.code != 200) {
                val message = result?.msg ?: response.message() ?: ""
                AddCardTracker.logEvent("payment", "business", message, response.code(), durationMs)
                presenter.view.showError(message)
                return
            }
            val res = result.data
            if (res != null) {
                // 如果带有 3D 跳转地址，则交由 ThreeDsLauncher 处理；其返回 false 时恢复支付按钮金额
                val fragment = presenter.view
                if (!res.threeDRedirectUrl.isNullOrEmpty()) {
                    val launched = ThreeDsLauncher.show(
                        fragment.childFragmentManager,
                        fragment.token,
                        fragment.config,
                        res.threeDRedirectUrl ?: "",
                        "payment_add_card",
                        fragment.cardType
                    )
                    if (!launched) {
                        fragment.paymentBtn.setPayAmount(fragment.orderInfoData.amount, fragment.orderInfoData.currency)
                    }
                } else {
                    // 支付结果展示逻辑（无跳转地址时直接展示结果）
                    fragment.onPaymentResult(res.status ?: "", res.description ?: "")
                }
            } else {
                // A code-200 reply without data is logged under the stage empty_data, kept apart
                // from business failures.
                val message = result.msg ?: response.message() ?: ""
                AddCardTracker.logEvent("payment", "empty_data", message, response.code(), durationMs)
                presenter.view.showError(message)
            }
        } else {
            val message = response.message() ?: ""
            AddCardTracker.logEvent("payment", "http", message, response.code(), durationMs)
            presenter.view.showError(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<PayResponseData>>, t: Throwable) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        // Transport errors and conversion exceptions arrive here with no HTTP status, so the code
        // is null; a null throwable message is shown as the text null.
        AddCardTracker.logEvent("payment", "network", t.message.toString(), null, durationMs)
        presenter.view.showError(t.message.toString())
    }
}
