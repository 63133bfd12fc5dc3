/*
 * Handles the response to a card unbind request. When the server reports SUCCESS, it removes the
 * card at the requested position from both the card list adapter and the order's card info, then
 * re-renders the sheet. Business, HTTP and network failures are tracked under unbindCard with the
 * elapsed time and shown as errors.
 */
package payment.callback

import com.soltelio.payment.data.model.ApiResponse
import com.soltelio.payment.data.model.CardUnbindData
import com.soltelio.payment.data.model.CardUnbindParam
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SheetUnbindCardCallback(
    val presenter: PaymentPresenter,
    val startNanos: Long,
    val cardUnbindParam: CardUnbindParam
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime().minus(startNanos).coerceAtLeast(0L))
        if (response.isSuccessful) {
            val body = response.body() as? ApiResponse<CardUnbindData>
            if (body?.code == 200) {
                val sheet = presenter.view
                // A missing posId becomes -1, which lies outside every index range, so nothing is
                // removed.
                val position = cardUnbindParam.posId ?: -1
                // Any other status, including null, leaves both lists unchanged and shows no
                // message.
                if (body.data?.status.orEmpty() == "SUCCESS") {
                    val adapter = sheet.cardAdapter
                    if (adapter != null && position in adapter.items.indices) {
                        adapter.items.removeAt(position)
                        adapter.notifyItemRemoved(position)
                        // Items after the removed card shift up, so their range is rebound. With
                        // five cards and position 1, four remain and positions 1 to 3 are
                        // refreshed.
                        adapter.notifyItemRangeChanged(position, adapter.items.size - position)
                    }
                    sheet.orderInfoData.cardInfo?.takeIf { position in it.indices }?.removeAt(position)
                    sheet.renderPaymentSheet()
                }
            } else {
                PaymentPresenter.trackPaymentEvent("unbindCard", "business", response.message().toString(), response.code(), durationMs)
                presenter.view.showError(response.message().toString())
            }
        } else {
            PaymentPresenter.trackPaymentEvent("unbindCard", "http", response.message().toString(), response.code(), durationMs)
            presenter.view.showError(response.message().toString())
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        PaymentPresenter.trackPaymentEvent("unbindCard", "network", t.message.toString(), durationMs = System.nanoTime().minus(startNanos).coerceAtLeast(0L).let { TimeUnit.NANOSECONDS.toMillis(it) })
        presenter.view.showError(t.message.toString())
    }
}
