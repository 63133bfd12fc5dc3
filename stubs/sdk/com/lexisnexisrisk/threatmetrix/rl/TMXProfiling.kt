/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves. There is
 * no profiling server here: TMXProfiling keeps the config from init and answers each profile call
 * on a new background thread with TMX_OK and the session id it was given (or one it made), unless
 * the handle was cancelled first, in which case the callback receives TMX_CANCELED. Before any
 * init, profile answers TMX_NOT_CONFIGURED.
 */
package com.lexisnexisrisk.threatmetrix.rl

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide profiler reached through [getInstance].
 */
class TMXProfiling private constructor() {
    @Volatile
    private var config: TMXConfig? = null

    /**
     * Checks and keeps the config; a later init replaces it. Throws IllegalArgumentException when
     * the org id, the fingerprint server or the context is missing or blank.
     */
    fun init(config: TMXConfig) {
        require(!config.orgId.isNullOrBlank()) { "TMXConfig has no org id" }
        require(!config.fpServer.isNullOrBlank()) { "TMXConfig has no fingerprint server" }
        requireNotNull(config.context) { "TMXConfig has no context" }
        this.config = config
    }

    /**
     * Starts one profile and returns its handle at once. The callback runs exactly once, on a new
     * thread: TMX_NOT_CONFIGURED before init, TMX_CANCELED when the handle was cancelled before
     * the thread settled it, otherwise TMX_OK. A missing or blank session id in the options is
     * replaced with a random 32-character hex id.
     */
    fun profile(options: TMXProfilingOptions, callback: TMXProfilingCallback): TMXProfilingHandle {
        val handle = TMXProfilingHandle()
        val configured = config != null
        val sessionId = options.sessionID?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
        val thread = Thread({
            val status = when {
                !configured -> TMXStatusCode.TMX_NOT_CONFIGURED
                handle.markFinished() -> TMXStatusCode.TMX_OK
                else -> TMXStatusCode.TMX_CANCELED
            }
            callback.complete(TMXProfilingHandle.Result(status, sessionId))
        }, "tmx-profile-" + threadIds.incrementAndGet())
        thread.isDaemon = true
        thread.start()
        return handle
    }

    companion object {
        private val instance = TMXProfiling()
        private val threadIds = AtomicLong()

        @JvmStatic
        fun getInstance(): TMXProfiling = instance
    }
}
