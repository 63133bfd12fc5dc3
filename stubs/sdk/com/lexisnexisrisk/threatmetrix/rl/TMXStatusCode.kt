/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves.
 * TMXStatusCode lists the outcomes the stand-in's TMXProfiling.profile can report.
 */
package com.lexisnexisrisk.threatmetrix.rl

enum class TMXStatusCode {
    /** The profile finished and its result carries the session id. */
    TMX_OK,

    /** TMXProfilingHandle.cancel ran before the result was delivered. */
    TMX_CANCELED,

    /** profile was called before any successful TMXProfiling.init. */
    TMX_NOT_CONFIGURED,
}
