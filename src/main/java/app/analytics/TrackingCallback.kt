/*
 * Receives the result of one analytics post: a failure or a non-2xx answer is logged through
 * PaymentLog, and the response is always closed.
 */
package app.analytics

import com.soltelio.payment.logger.PaymentLog
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TrackingCallback(private val tagId: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        PaymentLog.w("SLS track failed for $tagId: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) {
                PaymentLog.w("SLS track failed for $tagId: HTTP ${it.code}")
            }
        }
    }
}
