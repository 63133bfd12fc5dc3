/*
 * Cancels the pending TmxProfilingState handle when the lifecycle owner is destroyed, but only if
 * the shared released flag was still false, so it runs at most once.
 */
package com.soltelio.payment.fingerprint

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.profiling.TmxProfilingState

class FingerprintSessionObserver(
    private val session: TmxProfilingState,
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        // released が既に true の場合は no-op。
        // 未発火の場合は true にしてから、プロファイリングのハンドルを cancel する。
        if (session.released.compareAndSet(false, true)) {
            session.tmxHandle?.cancel()
        }
    }
}
