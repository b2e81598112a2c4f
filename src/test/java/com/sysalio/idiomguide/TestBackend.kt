package com.sysalio.idiomguide

import android.content.Context
import android.os.Looper
import java.time.Duration
import backend.Backend
import org.robolectric.Shadows.shadowOf

/** One backend stand-in per test class loader, on a free port, set before AppConfig is read. */
object TestBackend {
    val server: Backend by lazy {
        Backend.start(0).also { System.setProperty("api.base.url", "http://127.0.0.1:${it.port()}") }
    }

    /** A new account on the backend, signed in on this device. */
    fun login(context: Context, mobile: String = "139" + (10_000_000..99_999_999).random()): ApiClient.LoginResult {
        server.addUser(mobile, "secret123")
        return call<ApiClient.LoginResult> { ApiClient.loginPassword(mobile, "secret123", it) }
            .also { SessionManager(context).save(it, false) }
    }

    /** Blocks on an ApiClient call that must succeed: [start] gets the callback, the result is returned. */
    fun <T> call(start: (ApiClient.Callback<T>) -> Unit): T {
        var result: T? = null
        start(object : ApiClient.Callback<T> {
            override fun onSuccess(data: T) { result = data }
            override fun onError(message: String) = throw AssertionError(message)
        })
        waitFor { result != null }
        return result!!
    }

    /** Runs the main looper, its clock moving on, until [done] holds: ApiClient answers from its worker thread. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
