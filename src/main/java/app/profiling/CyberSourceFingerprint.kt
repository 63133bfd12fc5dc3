/*
 * Runs one device-profiling session per call on a single daemon background thread and hands the
 * resulting session id, or null on any failure, to a callback on the main thread.
 * startFingerprintSession makes a fresh id and returns a TmxProfilingState at once, then queues
 * startProfiling. That step initializes the shared TMX instance for the environment's org id only
 * when needed, starts profiling and stores the handle in the state. Callers cancel through the
 * state's released flag: set before the queued task runs, no profiling starts; set while
 * it runs, the new handle is cancelled. Each session's callback fires at most once.
 */
package app.profiling

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lexisnexisrisk.threatmetrix.rl.TMXConfig
import com.lexisnexisrisk.threatmetrix.rl.TMXProfiling
import com.lexisnexisrisk.threatmetrix.rl.TMXProfilingHandle
import com.lexisnexisrisk.threatmetrix.rl.TMXProfilingOptions
import com.lexisnexisrisk.threatmetrix.rl.TMXStatusCode
import com.soltelio.payment.data.api.Environment
import com.soltelio.payment.logger.PaymentLog
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 拉取一次 CyberSource 威胁指纹 session id，并通过 callback 在主线程回传。
 */
object CyberSourceFingerprint {
    /**
     * Together with orgId, records which org id the shared TMX instance was last set up for, so
     * initialize can skip init when the environment maps to the same id.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var orgId: String? = null

    /**
     * 串行守护线程：多次 [startFingerprintSession] 的初始化/采集工作依次在后台线程执行，不阻塞主线程。
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cybersource-fp").apply { isDaemon = true }
    }

    /**
     * Every result is posted through this main-looper handler, so callers always receive the value
     * on the main thread whichever thread produced it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns before any work is done. Each call gets its own random session id and its own state,
     * so sessions share no completion flag, but they share the one executor and run in the order
     * they were submitted.
     */
    fun startFingerprintSession(
        context: Context,
        env: Environment,
        callback: (String?) -> Unit,
    ): TmxProfilingState {
        val sessionId = "examplecb" + UUID.randomUUID()
        val state = TmxProfilingState()
        executor.execute {
            startProfiling(state, callback, context, env, sessionId)
        }
        return state
    }

    /**
     * 把 callback 的执行切回主线程。
     */
    private fun postResult(callback: (String?) -> Unit, value: String?) {
        mainHandler.post {
            invokeCallback(callback, value)
        }
    }

    private fun invokeCallback(callback: (String?) -> Unit, value: String?) {
        // 不要用 try/catch 住 callback —— 外部异常要让它自然抛出，反正这里已经在主线程 Looper
        //    是在独立 runnable，不会波及 TMX 线程。
        callback(value)
    }

    /**
     * Returns true when the shared instance can be used for profiling; false only when init failed
     * with something other than IllegalStateException.
     */
    @Synchronized
    private fun initialize(context: Context, environment: Environment): Boolean {
        val currentOrgId = when (environment) {
            Environment.SANDBOX,
            Environment.DEV,
            Environment.TEST,
            Environment.TEST_SG,
            Environment.TEST_US -> "YOUR_TMX_ORG_ID_1"

            Environment.ONLINE,
            Environment.ONLINE_SG,
            Environment.ONLINE_US,
            Environment.UAT -> "YOUR_TMX_ORG_ID_2"
        }
        // Init is skipped only when already initialized for the same org id; for example DEV then
        // TEST share the first id and return here, while DEV then ONLINE calls init again with
        // the second id.
        if (initialized && orgId == currentOrgId) return true
        return try {
            val config = TMXConfig()
                .setOrgId(currentOrgId)
                .setFPServer("h-sdk.online-metrix.net")
                .setContext(context.applicationContext)
                .setProfileTimeout(20, TimeUnit.SECONDS)
            TMXProfiling.getInstance().init(config)
            initialized = true
            orgId = currentOrgId
            PaymentLog.d("CyberSource initialized for env=$environment orgId=$currentOrgId")
            true
        } catch (e: IllegalStateException) {
            initialized = true
            PaymentLog.w(
                "TMX already initialized by external code, may use a different orgId. " +
                    "expected=$currentOrgId message=${e.message}"
            )
            true
        } catch (throwable: Throwable) {
            PaymentLog.e("CyberSource init failed", throwable)
            false
        }
    }

    private fun startProfiling(
        state: TmxProfilingState,
        callback: (String?) -> Unit,
        context: Context,
        environment: Environment,
        sessionId: String,
    ) {
        // The state was released before this queued task ran, so null is reported and the SDK is
        // never touched.
        if (state.released.get()) {
            postResult(callback, null)
            return
        }
        if (!initialize(context, environment)) {
            postResult(callback, null)
            return
        }
        // Shared by the profile callback and the catch block below so that only one of them posts
        // a result.
        val completed = AtomicBoolean(false)
        try {
            val options = TMXProfilingOptions().setSessionID(sessionId)
            val handle = TMXProfiling.getInstance().profile(options) { result ->
                onProfileResult(completed, callback, result)
            }
            // Stored before re-checking the flag: a release during profile() is caught by the
            // check below, and a release after it finds this handle in the state to cancel.
            state.tmxHandle = handle
            if (state.released.get()) {
                // 会话已在启动期间被释放：立即取消刚启动的 profiling
                handle.cancel()
            }
            PaymentLog.d("CyberSource profile started")
        } catch (throwable: Throwable) {
            PaymentLog.e("CyberSource profile exception", throwable)
            // Posts null only if the profile callback has not already delivered a result.
            if (completed.compareAndSet(false, true)) {
                postResult(callback, null)
            }
        }
    }

    /** 仅首次回调生效：状态 OK 且 sessionId 非空时回传 sessionId，否则回传 null。 */
    private fun onProfileResult(
        completed: AtomicBoolean,
        callback: (String?) -> Unit,
        result: TMXProfilingHandle.Result?,
    ) {
        if (!completed.compareAndSet(false, true)) return
        val status = result?.status
        val sessionId = result?.sessionID
        // A blank id counts as failure; for example TMX_OK with an empty session id still posts
        // null.
        if (status == TMXStatusCode.TMX_OK && !sessionId.isNullOrBlank()) {
            PaymentLog.d("CyberSource profile OK")
            postResult(callback, sessionId)
        } else {
            PaymentLog.w("CyberSource profile failed: status=$status")
            postResult(callback, null)
        }
    }
}
