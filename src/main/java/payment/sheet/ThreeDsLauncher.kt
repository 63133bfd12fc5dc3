/*
 * Opens the 3-D Secure sheet and returns whether show() was reached without error. It refuses once
 * the FragmentManager has saved its state, and it catches any Throwable from building or showing
 * the fragment. Both failures send a "3ds_open_fail" event carrying the payment method, source and
 * redirect URL, plus an error type, code and message, and then return false.
 */
package payment.sheet

import androidx.fragment.app.FragmentManager
import app.analytics.SlsTracker
import app.analytics.TrackingParams
import com.soltelio.payment.PaymentConfig

object ThreeDsLauncher {
    fun show(
        fragmentManager: FragmentManager,
        token: String,
        config: PaymentConfig,
        threeDRedirectUrl: String,
        source: String,
        paymentMethod: String?
    ): Boolean {
        // show() commits a fragment transaction, which throws after state has been saved. Checking
        // first turns that case into a reported false instead of an exception.
        if (fragmentManager.isStateSaved) {
            SlsTracker.trackEvent(
                tagId = "3ds_open_fail",
                ext = TrackingParams.buildTrackingParams(
                    paymentMethod,
                    source,
                    "open",
                    "fail",
                    threeDRedirectUrl
                ).toMutableMap().apply {
                    // toMutableMap makes a copy so the error fields can be added to the tracking
                    // parameters.
                    put("errorType", "show_exception")
                    put("errorCode", "state_saved")
                    put("errorMessage", "FragmentManager state is already saved")
                }
            )
            return false
        }

        return try {
            ThreeDsFragmentFactory.newInstance(
                token,
                config,
                threeDRedirectUrl,
                source,
                paymentMethod
            ).show(fragmentManager, "Payment3DSFragment")
            true
        } catch (e: Throwable) {
            SlsTracker.trackEvent(
                tagId = "3ds_open_fail",
                ext = TrackingParams.buildTrackingParams(
                    paymentMethod,
                    source,
                    "open",
                    "fail",
                    threeDRedirectUrl
                ).toMutableMap().apply {
                    put("errorType", "show_exception")
                    // The exception's simple class name becomes the code, for example
                    // IllegalStateException. The message is added only when it is not blank.
                    put("errorCode", e.javaClass.simpleName)
                    e.message?.takeIf { it.isNotBlank() }?.let { put("errorMessage", it) }
                }
            )
            false
        }
    }
}
