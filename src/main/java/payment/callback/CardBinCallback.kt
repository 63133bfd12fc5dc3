/*
 * Handles the card BIN lookup that runs before payment on the add-card sheet. Errors are logged
 * under api queryCardBin with a stage tag and shown through showError. A successful lookup stores
 * the first BIN entry on the fragment and calls submitPayment at once, so payment only proceeds
 * after a non-empty BIN result. An empty result is instead reported as a pay failure at the
 * precheck step.
 */
package payment.callback

import app.analytics.SlsTracker
import com.soltelio.payment.R
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.CardBinResponse
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CardBinCallback(
    private val presenter: AddCardTracker,
    private val startTime: Long
) : Callback<ApiResponse<CardBinResponse>> {
    override fun onResponse(call: Call<ApiResponse<CardBinResponse>>, response: Response<ApiResponse<CardBinResponse>>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            if (result?.code != 200) {
                // toString() on the reason phrase means this fallback never yields null.
                val message = result?.msg ?: response.message().toString()
                AddCardTracker.logEvent("queryCardBin", "business", message, response.code(), durationMs)
                presenter.view.showError(message)
                return
            }
            val res = result.data
            if (res != null) {
                val fragment = presenter.view
                // Only the first entry is used; a null list and an empty list both count as no
                // match.
                val card = res.cardBinList?.firstOrNull()
                if (card == null) {
                    // This case goes to trackPayFail rather than logEvent, with a null first
                    // argument and the invalid-card string as the reason.
                    SlsTracker.trackPayFail(
                        null,
                        source = "payment_add_card",
                        status = "card_bin_empty",
                        message = fragment.getString(R.string.invalid_card_number),
                        stage = "precheck"
                    )
                    fragment.showError(fragment.getString(R.string.invalid_card_number))
                    return
                }
                // Stored before submitPayment is called, so it is already in place when the
                // payment step starts.
                fragment.cardBinData = card
                fragment.submitPayment()
            } else {
                val message = result.msg ?: response.message().toString()
                AddCardTracker.logEvent("queryCardBin", "empty_data", message, response.code(), durationMs)
                presenter.view.showError(message)
            }
        } else {
            val message = response.message().toString()
            AddCardTracker.logEvent("queryCardBin", "http", message, response.code(), durationMs)
            presenter.view.showError(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<CardBinResponse>>, t: Throwable) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        AddCardTracker.logEvent("queryCardBin", "network", t.message.toString(), null, durationMs)
        presenter.view.showError(t.message.toString())
    }
}
