/*
 * Holds the card sheet view for its callbacks and logs their API errors to SlsTracker, tagged with
 * this presenter as the source.
 */
package payment.callback

import app.analytics.SlsTracker
import app.callback.PaymentListener
import payment.sheet.BaseSheetFragment

internal class CardTracker(view: PaymentListener) {
    /**
     * The listener must also be a BaseSheetFragment, or construction throws ClassCastException.
     */
    val view = view as BaseSheetFragment
    companion object {
        fun logEvent(api: String, stage: String, detail: String, code: Int?, durationMs: Long?) {
            SlsTracker.trackApiError(
                apiName = api,
                errorType = stage,
                message = detail,
                httpCode = code,
                ext = mapOf("source" to "payment_card_presenter"),
                costTime = durationMs
            )
        }
    }
}
