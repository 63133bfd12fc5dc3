/*
 * Holds a URL parsed once at construction and a logged flag.
 */
package app.analytics

internal class Payment3DSSession(initialUrl: String) {
    val sanitizedUrl: Payment3DSSanitizedUrl = TrackingParams.parseUrlParts(initialUrl)
    var logged: Boolean = false
}
