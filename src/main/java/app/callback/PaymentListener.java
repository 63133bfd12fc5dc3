/*
 * Declares the callbacks through which a payment flow reports back: response data, cancellation, a
 * final result, status strings, and errors with or without a numeric code. The interface fixes no
 * calling thread and no order of calls, so an implementation should not assume either.
 */
package app.callback;

import com.soltelio.payment.data.model.PayResponseData;
import com.soltelio.payment.data.model.PaymentResult;

public interface PaymentListener {
    /**
     * Called with the data returned by the pay call.
     *
     * @param payResponseData The data returned by the pay call.
     */
    void onPayResponse(PayResponseData payResponseData);

    /**
     * Called when the payment flow is cancelled.
     *
     * @param reason Description of why the flow was cancelled.
     */
    void onCancel(String reason);

    /**
     * Called when a payment finishes with a result.
     *
     * @param result The payment result.
     */
    void onPaymentResult(PaymentResult result);

    /**
     * Called with a payment status update.
     *
     * @param payStatus Payment status string.
     */
    void onStatus(String payStatus);

    /**
     * Called when an error occurs and an error code is available.
     *
     * @param message Diagnostic message.
     * @param code Error code.
     */
    void onErrorCode(String message, int code);

    /**
     * Called when an error occurs.
     *
     * @param message Diagnostic message.
     */
    void onError(String message);
}
