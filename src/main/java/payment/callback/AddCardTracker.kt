/*
 * Links the add-card callbacks to their AddCardFragment and sends their API errors to SlsTracker,
 * tagged with this presenter as the source.
 */
package payment.callback

import app.analytics.SlsTracker
import payment.sheet.AddCardFragment

internal class AddCardTracker(val view: AddCardFragment) {
    companion object {
        /**
         * Static, so callbacks can log without an instance.
         */
        fun logEvent(api: String, stage: String, detail: String, code: Int?, durationMs: Long?) {
            SlsTracker.trackApiError(
                apiName = api,
                errorType = stage,
                message = detail,
                httpCode = code,
                ext = mapOf("source" to "payment_add_card_presenter"),
                costTime = durationMs
            )
        }
    }
}
