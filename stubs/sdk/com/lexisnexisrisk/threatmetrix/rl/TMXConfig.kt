/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves. TMXConfig
 * collects the settings that TMXProfiling.init checks and keeps: the org id, the fingerprint
 * server host, the application context and the profile timeout. Every setter returns the same
 * config so the calls can be chained.
 */
package com.lexisnexisrisk.threatmetrix.rl

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Settings for [TMXProfiling.init]; nothing is validated until init reads them.
 */
class TMXConfig {
    internal var orgId: String? = null
        private set
    internal var fpServer: String? = null
        private set
    internal var context: Context? = null
        private set

    /** 0 until setProfileTimeout is called. */
    internal var profileTimeoutMillis: Long = 0L
        private set

    fun setOrgId(orgId: String): TMXConfig = apply { this.orgId = orgId }

    fun setFPServer(fpServer: String): TMXConfig = apply { this.fpServer = fpServer }

    fun setContext(context: Context): TMXConfig = apply { this.context = context }

    /**
     * For example 20 with TimeUnit.SECONDS is kept as 20_000 ms; a negative value is rejected.
     */
    fun setProfileTimeout(timeout: Int, unit: TimeUnit): TMXConfig = apply {
        require(timeout >= 0) { "profile timeout must not be negative: $timeout" }
        profileTimeoutMillis = unit.toMillis(timeout.toLong())
    }
}
