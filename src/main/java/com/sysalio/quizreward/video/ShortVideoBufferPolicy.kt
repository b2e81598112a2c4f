/*
 * Sets the buffering sizes and timings for short videos. It also picks the next episode URL worth
 * prefetching and copies a bounded prefix through a reader the caller supplies.
 */
package com.sysalio.quizreward.video

import java.net.URI

internal object ShortVideoBufferPolicy {
    const val CACHE_BYTES = 64L * 1024 * 1024
    const val REQUIRED_BUFFER_MS = 4_000L
    const val STABLE_DELAY_MS = 3_000L
    /**
     * 512 KiB, or 524288 bytes.
     */
    const val PREFIX_BYTES = 512L * 1024L

    // Only a different episode of the same series with a plain https URL is prefetched.
    fun nextUrl(current: ShortEpisode, next: ShortEpisode?): String? {
        if (next == null || next.id == current.id || next.series != current.series) return null
        return next.url.takeIf { url ->
            try {
                val uri = URI(url)
                // Rejects URLs that carry user info or lack a host, and any string URI cannot
                // parse.
                uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.userInfo == null
            } catch (e: Exception) {
                false
            }
        }
    }

    fun copyPrefix(
        limit: Long = PREFIX_BYTES,
        active: () -> Boolean,
        read: (ByteArray, Int) -> Int
    ): Long {
        // The limit must lie between 1 and PREFIX_BYTES.
        require(limit in 1..PREFIX_BYTES)
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        // active is checked before each read, so the caller can stop the copy early.
        while (active() && total < limit) {
            // With a limit of 40000, the requests are 16384, 16384, then 7232.
            val requested = minOf(buffer.size.toLong(), limit - total).toInt()
            val count = read(buffer, requested)
            // A negative count ends the copy and returns the bytes read so far.
            if (count < 0) break
            // A read of zero, or of more than requested, throws IllegalStateException.
            check(count in 1..requested) { "Invalid prefix read" }
            total += count.toLong()
        }
        return total
    }
}
