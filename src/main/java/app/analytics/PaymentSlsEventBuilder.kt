/*
 * Turns one tag and its ext map into the ordered record that SlsTracker posts. Device and session
 * fields come from the session context, and order identifiers come from the optional order
 * context. The merged ext entries are serialized into a JSON string stored under "ext".
 */
package app.analytics

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal class PaymentSlsEventBuilder(
    private val sessionContext: PaymentSlsSessionContext
) {
    /**
     * HTML escaping is off so characters like '=' and '<' stay literal, and null values are
     * written as null; SlsTracker reuses this instance for the outer array.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

    fun buildEvent(
        tagId: String,
        orderContext: PaymentSlsOrderContext?,
        ext: Map<String, Any?>
    ): LinkedHashMap<String, Any?> {
        // With no order context the record carries an empty clientId.
        val clientId = orderContext?.clientId.orEmpty()
        val mergedExt = linkedMapOf<String, Any?>()
        sessionContext.appName.takeIf { it.isNotBlank() }?.let { mergedExt["appName"] = it }
        orderContext?.accId?.takeIf { it.isNotBlank() }?.let { mergedExt["accId"] = it }
        orderContext?.merchantTransactionId?.takeIf { it.isNotBlank() }?.let {
            mergedExt["merchantTransactionId"] = it
        }
        orderContext?.defCountry?.takeIf { it.isNotBlank() }?.let { mergedExt["defCountry"] = it }
        orderContext?.orderId?.takeIf { it.isNotBlank() }?.let { mergedExt["orderId"] = it }

        val sanitizedExt = linkedMapOf<String, Any?>()
        // Only the exact key "token" is dropped; the check is case-sensitive.
        ext.forEach { (key, value) ->
            if (key == "token") {
                return@forEach
            }
            sanitizedExt[key] = value
        }
        // Caller entries win over the base fields: an ext "orderId" replaces the context's value
        // but keeps its earlier position in the map.
        mergedExt.putAll(sanitizedExt)

        val extString = gson.toJson(mergedExt)
        return linkedMapOf(
            "serviceKey" to SlsTracker.SERVICE_KEY,
            "type" to SlsTracker.EVENT_TYPE,
            "clientId" to clientId,
            "tagId" to tagId,
            "ext" to extString,
            "devicePlatform" to SlsTracker.DEVICE_PLATFORM,
            "deviceOs" to SlsTracker.DEVICE_OS,
            "deviceOsVersion" to sessionContext.deviceOsVersion,
            "deviceModel" to sessionContext.deviceModel,
            "language" to sessionContext.language,
            "sessionUuid" to sessionContext.sessionUuid,
            "deviceId" to sessionContext.deviceId,
            "sdkVersion" to sessionContext.sdkVersion
        )
    }
}
