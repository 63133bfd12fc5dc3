/*
 * Holds a ThreatMetrix profiling handle and a released flag, both safe to read across threads.
 */
package app.profiling;

import com.lexisnexisrisk.threatmetrix.rl.TMXProfilingHandle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ThreatMetrix profiling state.
 */
public final class TmxProfilingState {
    /**
     * Null until assigned.
     */
    public volatile TMXProfilingHandle tmxHandle;
    public final AtomicBoolean released = new AtomicBoolean(false);
}
