/*
 * Keeps only a URL's host and path, no other parts.
 */
package app.analytics

internal data class Payment3DSSanitizedUrl(
    val host: String,
    val path: String
)
