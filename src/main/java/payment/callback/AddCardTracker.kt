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
                api = api,
                stage = stage,
                detail = detail,
                code = code,
                extra = mapOf("source" to "payment_add_card_presenter"),
                durationMs = durationMs
            )
        }
    }
}
