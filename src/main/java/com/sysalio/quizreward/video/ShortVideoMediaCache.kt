/*
 * Keeps one disk-backed LRU media cache for short videos, shared by playback and prefetching. The
 * cache opens lazily on first use under a lock and is then reused. Playback reads through it to
 * HTTP with 8 s timeouts. Prefetch fills only the leading bytes of a URL on a single background
 * thread with 3 s timeouts, and suspends until its worker finishes or the caller cancels. Prefetch
 * failures are logged rather than thrown, and clearing removes every cached resource key from the
 * same instance.
 */
package com.sysalio.quizreward.video

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object ShortVideoMediaCache {
    /**
     * Set once by cache() and never reset, so every caller shares the first instance created.
     */
    private var cache: SimpleCache? = null
    /**
     * One daemon thread runs all prefetch jobs in submission order, so prefetches never overlap
     * and do not keep the process alive.
     */
    private val prefixWorker: ExecutorService = Executors.newSingleThreadExecutor { job ->
        Thread(job, "shortvideo-prefix").apply { isDaemon = true }
    }

    /**
     * Locked because Media3 allows only one SimpleCache per folder, and two racing callers would
     * otherwise each build one on the same directory.
     */
    @Synchronized
    internal fun cache(context: Context): SimpleCache {
        cache?.let { return it }
        return SimpleCache(
            File(context.applicationContext.cacheDir, "shortvideo-media-v1"),
            LeastRecentlyUsedCacheEvictor(ShortVideoBufferPolicy.CACHE_BYTES),
            StandaloneDatabaseProvider(context.applicationContext)
        ).also { cache = it }
    }

    /**
     * Copies the key set first, since removing resources while iterating the live set would change
     * it mid-loop.
     */
    suspend fun clearDownloadedMedia(context: Context) = withContext(Dispatchers.IO) {
        val mediaCache = cache(context)
        mediaCache.keys.toList().forEach(mediaCache::removeResource)
    }

    suspend fun playbackFactory(context: Context): DataSource.Factory = withContext(Dispatchers.IO) {
        val upstream = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(8_000)
        // If opening the cache throws, playback still works straight from the network through the
        // uncached upstream factory.
        try {
            CacheDataSource.Factory()
                .setCache(cache(context))
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(object : CacheDataSource.EventListener {
                    override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
                        Log.i("ShortVideoBuffer", "playback_cache_read bytes=$cachedBytesRead")
                    }

                    override fun onCacheIgnored(reason: Int) {
                        Log.i("ShortVideoBuffer", "playback_cache_bypassed reason=$reason")
                    }
                })
        } catch (error: Exception) {
            Log.w("ShortVideoBuffer", "cache_unavailable type=${error.javaClass.simpleName}")
            upstream
        }
    }

    /**
     * Suspends the caller until the worker's finally block resumes it, or until the coroutine is
     * cancelled.
     */
    suspend fun prefetch(context: Context, url: String) = suspendCancellableCoroutine<Unit> { continuation ->
        val job = prefixWorker.submit(Runnable {
            var stream: CacheDataSource? = null
            try {
                // Checked before any disk or network work, so a job cancelled while still queued
                // does nothing.
                if (!continuation.isActive) return@Runnable
                val mediaCache = cache(context)
                // Only the first 512 KiB of the media is fetched ahead of playback.
                val prefix = ShortVideoBufferPolicy.PREFIX_BYTES
                // Counts contiguous cached bytes from offset 0, capped at prefix, so a partly
                // finished earlier prefetch falls through and fetches again.
                val cached = mediaCache.getCachedBytes(url, 0, prefix)
                if (cached >= prefix) {
                    Log.i("ShortVideoBuffer", "prefix_hit bytes=$cached")
                    return@Runnable
                }
                val dataSource = CacheDataSource.Factory()
                    .setCache(mediaCache)
                    .setUpstreamDataSourceFactory(
                        DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(3_000)
                            .setReadTimeoutMs(3_000)
                    )
                    .createDataSource()
                stream = dataSource
                // Checked again because cancellation may have happened while the cache was being
                // opened.
                if (!continuation.isActive) return@Runnable
                Log.i("ShortVideoBuffer", "prefix_start maxBytes=$prefix")
                dataSource.open(
                    DataSpec.Builder()
                        .setUri(Uri.parse(url))
                        .setLength(prefix)
                        .build()
                )
                // copyPrefix receives the active check so it can stop reading once the caller
                // cancels.
                val copied = ShortVideoBufferPolicy.copyPrefix(
                    active = { continuation.isActive },
                    read = { buffer, length -> dataSource.read(buffer, 0, length) }
                )
                Log.i(
                    "ShortVideoBuffer",
                    "prefix_done bytes=$copied cancelled=${!continuation.isActive}"
                )
            } catch (error: Exception) {
                // Status is 0 for any error that is not an HTTP response-code error, such as a
                // timeout or an interruption.
                val status = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0
                Log.i(
                    "ShortVideoBuffer",
                    "prefix_stopped type=${error.javaClass.simpleName} status=$status cause=${error.cause?.javaClass?.simpleName ?: "none"}"
                )
            } finally {
                try {
                    // Close errors are swallowed so they cannot skip resuming the caller below.
                    stream?.close()
                } catch (_: Exception) {
                }
                // Skipped when cancelled, because a cancelled continuation has already completed.
                if (continuation.isActive) continuation.resume(Unit)
            }
        })
        continuation.invokeOnCancellation {
            // Passing true interrupts the worker thread if the job is already running, which can
            // break a blocking read.
            job.cancel(true)
            Log.i("ShortVideoBuffer", "prefix_cancel_requested")
        }
    }
}
