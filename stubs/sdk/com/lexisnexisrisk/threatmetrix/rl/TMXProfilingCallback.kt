/*
 * Stand-in for the ThreatMetrix device-profiling SDK, which no package registry serves.
 * TMXProfilingCallback receives the one result of a TMXProfiling.profile call; being a fun
 * interface, Kotlin callers can pass it as a trailing lambda.
 */
package com.lexisnexisrisk.threatmetrix.rl

/**
 * Called exactly once per profile, on that profile's own background thread.
 */
fun interface TMXProfilingCallback {
    fun complete(result: TMXProfilingHandle.Result)
}
