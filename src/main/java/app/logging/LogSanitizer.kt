/*
 * Masks sensitive values in URL query strings, JSON text and HTTP header text before they are
 * logged, using regular expressions rather than a parser. Each public sanitizer rewrites only
 * matches whose key or header name is sensitive and returns all other text unchanged. Every
 * replacement goes through maskValue, so all three produce one masking format. Query and JSON keys
 * are checked against one set plus a "token" substring rule, while headers use a separate
 * exact-name set.
 */
package app.logging

import java.util.Locale

object LogSanitizer {
    /**
     * Keys are lowercased with Locale.ROOT before lookup, so entries must be lowercase; a key like
     * "accessToken" is caught by the token substring rule instead.
     */
    private val sensitiveBodyKeys = setOf(
        "authorization",
        "cardno",
        "cardnumber",
        "pan",
        "cvv",
        "cvc",
        "securitycode",
        "password",
        "secret",
        "clientsecret",
        "sessionid",
        "session_id",
        "sessiontoken",
        "cookie"
    )

    private val sensitiveHeaderNames = setOf(
        "authorization",
        "cookie",
        "set-cookie",
        "proxy-authorization",
        "x-api-key",
        "api-key"
    )

    /**
     * Groups are separator, key and value, and a value runs to the next ampersand, whitespace or
     * quote, so "?a=1&pan=4111222233334444" rewrites only the second pair, to "&pan=***4444", and
     * the text after a URL in a log message or a JSON string is kept.
     */
    private val queryParamPattern = Regex("([?&])([^?&=]+)=([^&\\s\"]*)")
    private val jsonStringPairPattern = Regex("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"")
    private val jsonBarePattern = Regex("\"([^\"]+)\"\\s*:\\s*([\\w.\\-]+)")
    private val headerLinePattern = Regex("^([A-Za-z0-9\\-]+):\\s*(.*)$")

    fun sanitizeUrl(url: String): String {
        if (url.isEmpty()) return url
        return queryParamPattern.replace(url) { match ->
            val prefix = match.groupValues[1]
            val key = match.groupValues[2]
            val value = match.groupValues[3]
            if (isSensitiveKey(key)) {
                "$prefix$key=${maskValue(value)}"
            } else {
                match.value
            }
        }
    }

    /**
     * Runs two passes: quoted string values first, then unquoted scalars such as numbers or true.
     * A rewritten pair loses any spaces around its colon, e.g. "cvv" : 123 becomes "cvv":***.
     */
    fun sanitizeJson(json: String): String {
        if (json.isEmpty()) return json
        val withStringsMasked =
            jsonStringPairPattern.replace(json) { match ->
                val key = match.groupValues[1]
                val value = match.groupValues[2]
                if (isSensitiveKey(key)) {
                    "\"$key\":\"${maskValue(value)}\""
                } else {
                    match.value
                }
            }
        return jsonBarePattern.replace(withStringsMasked) { match ->
            val key = match.groupValues[1]
            val value = match.groupValues[2]
            if (isSensitiveKey(key)) {
                "\"$key\":${maskValue(value)}"
            } else {
                match.value
            }
        }
    }

    fun sanitizeHeaders(headerText: String): String {
        if (headerText.isEmpty()) return headerText
        return headerText.split('\n').joinToString("\n") { line ->
            sanitizeHeaderLine(line)
        }
    }

    /**
     * Only lines shaped "Name: value", with a name made of letters, digits and hyphens, are
     * checked; status lines and blank lines come back untouched.
     */
    fun sanitizeHeaderLine(line: String): CharSequence {
        val match = headerLinePattern.find(line)
        if (match != null) {
            val name = match.groupValues[1]
            val value = match.groupValues[2]
            val normalized = name.lowercase(Locale.ROOT)
            if (normalized in sensitiveHeaderNames) {
                return "$name: ${maskValue(value)}"
            }
        }
        return line
    }

    /**
     * Values of up to four characters become just "***"; longer ones keep their last four, e.g.
     * "hunter2024" gives "***2024".
     */
    fun maskValue(value: String): String {
        if (value.isEmpty()) return "***"
        if (value.length <= 4) return "***"
        return "***${value.takeLast(4)}"
    }

    private fun isSensitiveKey(key: String): Boolean {
        val normalized = key.lowercase(Locale.ROOT)
        return normalized in sensitiveBodyKeys || normalized.contains("token")
    }
}
