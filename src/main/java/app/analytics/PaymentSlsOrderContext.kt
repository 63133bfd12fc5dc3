/*
 * Order identifiers for events; only clientId is required, blanks are skipped.
 */
package app.analytics

internal data class PaymentSlsOrderContext(
    val clientId: String,
    val accId: String?,
    val merchantTransactionId: String?,
    val defCountry: String?,
    val orderId: String?
)
