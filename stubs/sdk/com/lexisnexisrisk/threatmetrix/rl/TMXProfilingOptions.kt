/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves.
 * TMXProfilingOptions carries the session id that one TMXProfiling.profile call reports back.
 */
package com.lexisnexisrisk.threatmetrix.rl

/**
 * Per-profile options; the setter returns the same object so it can be chained.
 */
class TMXProfilingOptions {
    /** Null until setSessionID is called; profile then makes an id of its own. */
    internal var sessionID: String? = null
        private set

    fun setSessionID(sessionID: String): TMXProfilingOptions = apply { this.sessionID = sessionID }
}
