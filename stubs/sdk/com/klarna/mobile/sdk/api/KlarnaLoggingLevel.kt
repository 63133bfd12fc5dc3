/*
 * Stand-in for the Klarna mobile SDK, which no package registry serves. KlarnaLoggingLevel is how
 * much the stand-in KlarnaPaymentView writes to the Android log.
 */
package com.klarna.mobile.sdk.api

enum class KlarnaLoggingLevel {
    /** Nothing is logged. */
    Off,

    /** Only reported errors are logged. */
    Error,

    /** Every call and every reported event is logged. */
    Verbose,
}
