/*
 * Device and session values copied into every event; platform and OS default to SlsTracker's
 * constants.
 */
package app.analytics

internal data class PaymentSlsSessionContext(
    val baseUrl: String,
    val sessionUuid: String,
    val deviceId: String,
    val deviceModel: String,
    val deviceOsVersion: String,
    val language: String,
    val appName: String,
    val devicePlatform: String = SlsTracker.DEVICE_PLATFORM,
    val deviceOs: String = SlsTracker.DEVICE_OS,
    val sdkVersion: String,
)
