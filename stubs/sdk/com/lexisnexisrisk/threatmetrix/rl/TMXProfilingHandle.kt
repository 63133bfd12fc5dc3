/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves.
 * TMXProfilingHandle stands for one running profile: cancel() stops it from reporting TMX_OK, and
 * the nested Result is what the profile callback receives.
 */
package com.lexisnexisrisk.threatmetrix.rl

import java.util.concurrent.atomic.AtomicInteger

/**
 * One profile started by [TMXProfiling.profile]. The handle decides, once, whether the profile
 * finished or was cancelled: whichever of [cancel] and the profile thread comes first wins.
 */
class TMXProfilingHandle internal constructor() {
    /** Outcome of one profile: the status and the session id the profile was run for. */
    class Result(
        val status: TMXStatusCode,
        val sessionID: String?,
    )

    private val state = AtomicInteger(PENDING)

    /**
     * Cancels the profile if its result has not been settled yet; the callback then receives
     * TMX_CANCELED instead of TMX_OK. Has no effect on a finished or already cancelled profile.
     */
    fun cancel() {
        state.compareAndSet(PENDING, CANCELLED)
    }

    /** Settles the profile as finished; false when cancel() came first. */
    internal fun markFinished(): Boolean = state.compareAndSet(PENDING, FINISHED)

    private companion object {
        const val PENDING = 0
        const val FINISHED = 1
        const val CANCELLED = 2
    }
}
