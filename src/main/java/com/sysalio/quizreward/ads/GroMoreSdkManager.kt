package com.sysalio.quizreward.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Starts the GroMore (CSJ mediation) SDK once per process. Callers check privacy consent first.
 * Callbacks run on the main thread; callers that arrive while the SDK starts wait for it.
 */
object GroMoreSdkManager {
    private val main = Handler(Looper.getMainLooper())
    private val waiting = mutableListOf<Pair<() -> Unit, (Int, String?) -> Unit>>()
    private var started = false

    fun ensureStarted(activity: Activity, onReady: () -> Unit, onFailed: (code: Int, message: String?) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { ensureStarted(activity, onReady, onFailed) }
            return
        }
        if (started) return onReady()
        waiting += onReady to onFailed
        if (waiting.size > 1) return
        TTAdSdk.init(
            activity.applicationContext,
            TTAdConfig.Builder().appId("YOUR_GROMORE_APP_ID").useMediation(true).build()
        )
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                main.post { finish(true, 0, null) }
            }

            override fun fail(code: Int, message: String?) {
                main.post { finish(false, code, message) }
            }
        })
    }

    private fun finish(ok: Boolean, code: Int, message: String?) {
        started = ok
        val callers = waiting.toList()
        waiting.clear()
        callers.forEach { (onReady, onFailed) -> if (ok) onReady() else onFailed(code, message) }
    }
}
