/*
 * Starts a fingerprint session from a sheet fragment and ties its cleanup to the view lifecycle by
 * setting the state's released flag, which the profiling task reads to skip or cancel
 * work. Because it calls requireContext and viewLifecycleOwner, it must run while the fragment has
 * a view.
 */
package app.profiling

import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.fingerprint.FingerprintSessionObserver
import payment.sheet.BaseSheetFragment

/**
 * 为当前 Fragment 启动一次 CyberSource 指纹采集：仅在 Fragment 仍 attached 时回调 [block]，
 * 并在 view 生命周期销毁时释放采集状态、取消未完成的 profiling。
 */
internal object FingerprintSessionBinder {
    fun withFingerprintSession(
        fragment: BaseSheetFragment,
        environment: Environment,
        block: (sessionId: String?) -> Unit,
    ) = with(fragment) {
        val state = CyberSourceFingerprint.startFingerprintSession(
            context = requireContext(),
            env = environment,
        ) { sessionId ->
            if (!isAdded) return@startFingerprintSession
            block(sessionId)
        }
        viewLifecycleOwner.lifecycle.addObserver(FingerprintSessionObserver(state))
    }
}
