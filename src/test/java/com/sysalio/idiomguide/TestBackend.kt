package com.sysalio.idiomguide

import android.os.Looper
import backend.Backend
import org.robolectric.Shadows.shadowOf

/** One backend stand-in per test class loader, on a free port, set before AppConfig is read. */
object TestBackend {
    val server: Backend by lazy {
        Backend.start(0).also { System.setProperty("api.base.url", "http://127.0.0.1:${it.port()}") }
    }

    /** Runs the main looper until [done] holds: ApiClient answers from its worker thread. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
