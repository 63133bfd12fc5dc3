/*
 * Handles the unbind-card request and reports through PaymentListener. Failures are logged under
 * unbindCard and passed to onCancel. A code-200 reply calls onErrorCode with the returned status
 * and the posId from the unbind parameters kept from the request. This lets the listener receive
 * the position the request was made for.
 */
package payment.callback

import app.callback.PaymentListener
import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.CardUnbindData
import com.soltelio.payment.data.model.CardUnbindParam
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UnbindCardCallback(
    private val presenter: CardTracker,
    private val startTime: Long,
    private val unbindParam: CardUnbindParam
) : Callback<ApiResponse<CardUnbindData>> {
    override fun onResponse(call: Call<ApiResponse<CardUnbindData>>, response: Response<ApiResponse<CardUnbindData>>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val result = response.body()
            // Past this check, null data still reaches onErrorCode with an empty status, and a
            // null posId is sent as -1.
            if (result?.code != 200) {
                // Business failures use only the HTTP reason phrase, not the server msg, and there
                // is no separate empty_data stage.
                val message = response.message().toString()
                CardTracker.logEvent("unbindCard", "business", message, response.code(), durationMs)
                (presenter.view as PaymentListener).onCancel(message)
                return
            }
            (presenter.view as PaymentListener).onErrorCode(
                result.data?.status ?: "", unbindParam.posId ?: -1
            )
        } else {
            val message = response.message().toString()
            CardTracker.logEvent("unbindCard", "http", message, response.code(), durationMs)
            (presenter.view as PaymentListener).onCancel(message)
        }
    }

    override fun onFailure(call: Call<ApiResponse<CardUnbindData>>, t: Throwable) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime).coerceAtLeast(0L))
        CardTracker.logEvent("unbindCard", "network", t.message.toString(), null, durationMs)
        (presenter.view as PaymentListener).onCancel(t.message.toString())
    }
}
