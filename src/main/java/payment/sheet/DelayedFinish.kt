/*
 * Finishes the activity after 1.5 seconds unless it is already finishing or destroyed by then.
 */
package payment.sheet

import com.soltelio.payment.ui.PPPaymentActivity
import kotlinx.coroutines.delay

suspend fun delayedFinish(activity: PPPaymentActivity) {
    delay(1500)
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.finish()
    }
}
