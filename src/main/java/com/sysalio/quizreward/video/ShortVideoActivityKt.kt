/*
 * Creates, runs and tears down the ExoPlayer behind one short-video surface, and mirrors its
 * events into Compose state cells through small read/write helpers. videoSurfaceEffect is the body
 * of a DisposableEffect. If the surface is active and a data source factory is present, it resets
 * the status cells, builds a player, attaches it to the PlayerView, loads the episode at the saved
 * resume position and returns a disposer. Player callbacks write the buffering, prepared,
 * duration, ended, first-frame and error cells. The disposer saves the position, detaches the
 * player and releases it. The State parameters are read when each event happens, so callbacks see
 * their latest values.
 */
package com.sysalio.quizreward.video

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

// State helpers for the video surface: small readers and writers over the Compose state
// cells, plus the player setup effect that runs while the surface is active.

private fun videoSurfaceEffect(
    active: Boolean,
    context: Context,
    view: PlayerView,
    item: ShortEpisode,
    mediaFactory: State<DataSource.Factory?>,
    preparedState: MutableState<Boolean>,
    firstFrameState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    errorDetailState: MutableState<String>,
    bufferingState: MutableState<Boolean>,
    endedState: MutableState<Boolean>,
    bufferedAheadState: MutableLongState,
    player: MutableState<ExoPlayer?>,
    currentMutedState: State<Boolean>,
    currentSpeedState: State<Float>,
    durationMsState: MutableIntState,
    progressState: MutableFloatState,
    positionMsState: MutableIntState,
    currentActiveState: State<Boolean>,
    currentCompleteState: State<() -> Unit>,
    actuallyPlayingState: MutableState<Boolean>,
    resumePositionState: MutableIntState,
    currentPausedState: State<Boolean>,
    currentSeekingState: State<Boolean>,
    currentSaveState: State<(Int) -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // When the surface is inactive or no factory exists yet, a no-op disposer is returned: no
    // player is built and every state cell keeps its previous value.
    val safeFactory = readMediaFactory(mediaFactory)
    if (!active || safeFactory == null) {
        return scope.onDispose { }
    }

    // Set first thing in the disposer and checked at the top of every listener callback, so an
    // event delivered after teardown writes no state.
    var disposed = false
    // Used only to log how long the first frame took.
    val playerStartedAt = SystemClock.elapsedRealtime()
    // The status cells are reset before a new player exists, so flags left by an earlier player do
    // not carry over. Buffering starts true and stays true until READY, the first frame or an
    // error clears it.
    writePrepared(preparedState, false)
    writeFirstFrame(firstFrameState, false)
    writeError(errorState, false)
    writeErrorDetail(errorDetailState, "")
    writeBuffering(bufferingState, true)
    writeEnded(endedState, false)
    writeBufferedAhead(bufferedAheadState, 0L)
    // The player buffers at least 4 s and at most 12 s of media, starts playback once 0.5 s is
    // buffered and resumes after a rebuffer at 1.5 s. Time is not prioritized over size, so the 4
    // MiB byte target can stop loading before 12 s is reached. The new player is published to the
    // shared player cell right away.
    val exoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(safeFactory))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(4000, 12000, 500, 1500)
                .setTargetBufferBytes(4 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
        )
        .setAudioAttributes(AudioAttributes.DEFAULT, true)
        .setHandleAudioBecomingNoisy(true)
        .build().also { player.value = it }
    // Mute and speed are applied once, from their values at creation. Speed goes through
    // ShortVideoSpeed.sanitize first.
    exoPlayer.volume = if (readCurrentMuted(currentMutedState)) 0f else 1f
    exoPlayer.setPlaybackSpeed(ShortVideoSpeed.sanitize(readCurrentSpeed(currentSpeedState)))
    exoPlayer.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (disposed) return
            when (playbackState) {
                Player.STATE_BUFFERING -> writeBuffering(bufferingState, true)
                Player.STATE_READY -> {
                    writeBuffering(bufferingState, false)
                    writePrepared(preparedState, true)
                    // The player reports a negative duration while it is unknown, so only a
                    // positive value is stored. It is capped at Int.MAX_VALUE ms, so a duration of
                    // 90000 ms is stored unchanged.
                    val duration = exoPlayer.duration
                    if (duration > 0) {
                        writeDurationMs(durationMsState, duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                    }
                }
                // Progress is set to 1f and position to the stored duration. If no duration was
                // ever recorded, position takes whatever the duration cell already held. The
                // completion callback runs only while the surface is still active.
                Player.STATE_ENDED -> {
                    writeBuffering(bufferingState, false)
                    writeEnded(endedState, true)
                    writeProgress(progressState, 1f)
                    writePositionMs(positionMsState, readDurationMs(durationMsState))
                    if (readCurrentActive(currentActiveState)) {
                        readCurrentComplete(currentCompleteState)()
                    }
                }
            }
        }

        // This tracks real playback, which can be false while playWhenReady is true, for example
        // during buffering.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (disposed) return
            writeActuallyPlaying(actuallyPlayingState, isPlaying)
        }

        // The first rendered frame also clears buffering, and the time since setup began is
        // logged.
        override fun onRenderedFirstFrame() {
            if (disposed) return
            writeFirstFrame(firstFrameState, true)
            writeBuffering(bufferingState, false)
            Log.d("ShortVideoPlayer", "First frame after ${SystemClock.elapsedRealtime() - playerStartedAt} ms")
        }

        // Only the error code name is logged. The user sees a fixed message.
        override fun onPlayerError(error: PlaybackException) {
            if (disposed) return
            writeError(errorState, true)
            writeBuffering(bufferingState, false)
            writeErrorDetail(errorDetailState, "视频播放失败，请稍后重试")
            Log.w("ShortVideoPlayer", "Playback failed: ${error.errorCodeName}")
        }
    })
    // URL parsing, media item setup and prepare are guarded. A failure becomes error state, and
    // the built player is still released by the disposer.
    try {
        view.player = exoPlayer
        // Playback begins at the saved resume position in milliseconds, which is 0 unless an
        // earlier disposal stored a value.
        exoPlayer.setMediaItem(
            MediaItem.fromUri(Uri.parse(item.url)),
            readResumePosition(resumePositionState).toLong(),
        )
        // The player plays as soon as it is ready only if the surface is active, not paused and
        // not seeking. Otherwise it prepares and waits.
        exoPlayer.playWhenReady = readCurrentActive(currentActiveState) &&
            !readCurrentPaused(currentPausedState) &&
            !readCurrentSeeking(currentSeekingState)
        exoPlayer.prepare()
    } catch (failure: Exception) {
        // Initialization failure uses its own message, distinct from the playback error message.
        writeError(errorState, true)
        writeBuffering(bufferingState, false)
        writeErrorDetail(
            errorDetailState,
            "\u89c6\u9891\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u89c6\u9891\u5730\u5740\u540e\u91cd\u8bd5",
        )
        Log.w("ShortVideoPlayer", "Playback initialization failed: " + failure.javaClass.simpleName)
    }
    // The disposed flag is set before anything else so late callbacks stay silent. The position is
    // read while the player is still alive, before release.
    return scope.onDispose {
        disposed = true
        // A finished episode restarts from the beginning next time.
        val position = if (readEnded(endedState)) {
            0
        } else {
            // The position is clamped into Int range, so 12345 ms is stored as 12345 and a
            // negative value becomes 0.
            exoPlayer.currentPosition.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        }
        writeResumePosition(resumePositionState, position)
        // The save callback receives the same position that was written to the resume cell.
        readCurrentSave(currentSaveState)(position)
        // The view and the shared player cell drop the player before it is released.
        view.player = null
        writePlayer(player, null)
        writePrepared(preparedState, false)
        writeActuallyPlaying(actuallyPlayingState, false)
        exoPlayer.release()
    }
}

/**
 * Each helper below reads or writes the cell's value directly, with no clamping or validation.
 */
private fun readMediaFactory(state: State<DataSource.Factory?>): DataSource.Factory? = state.value

private fun readPrepared(state: MutableState<Boolean>): Boolean = state.value

private fun writePrepared(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFirstFrame(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFrame(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBuffering(state: MutableState<Boolean>): Boolean = state.value

private fun writeBuffering(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<Boolean>): Boolean = state.value

private fun writeError(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readErrorDetail(state: MutableState<String>): String = state.value

private fun writeErrorDetail(state: MutableState<String>, value: String) { state.value = value }

private fun readPaused(state: MutableState<Boolean>): Boolean = state.value

private fun writePaused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEnded(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Holds a playback fraction, which is set to 1f when the episode ends.
 */
private fun readProgress(state: MutableFloatState): Float = state.floatValue

private fun writeProgress(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun readPositionMs(state: MutableIntState): Int = state.intValue

private fun writePositionMs(state: MutableIntState, value: Int) { state.intValue = value }

private fun readDurationMs(state: MutableIntState): Int = state.intValue

private fun writeDurationMs(state: MutableIntState, value: Int) { state.intValue = value }

private fun readSeeking(state: MutableState<Boolean>): Boolean = state.value

private fun writeSeeking(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSeekFraction(state: MutableFloatState): Float = state.floatValue

private fun writeSeekFraction(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun readPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value

private fun writePlayer(state: MutableState<ExoPlayer?>, value: ExoPlayer?) { state.value = value }

private fun readResumePosition(state: MutableIntState): Int = state.intValue

private fun writeResumePosition(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Holds a Long and is reset to 0 when setup begins.
 */
private fun readBufferedAhead(state: MutableLongState): Long = state.longValue

private fun writeBufferedAhead(state: MutableLongState, value: Long) { state.longValue = value }

private fun readActuallyPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun writeActuallyPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readRetry(state: MutableIntState): Int = state.intValue

private fun writeRetry(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * The remaining readers return the latest value held by each State, callbacks included. They are
 * read at event time rather than captured when the effect starts.
 */
private fun readCurrentComplete(state: State<() -> Unit>): () -> Unit = state.value

private fun readCurrentSave(state: State<(Int) -> Unit>): (Int) -> Unit = state.value

private fun readCurrentActive(state: State<Boolean>): Boolean = state.value

private fun readCurrentPaused(state: State<Boolean>): Boolean = state.value

private fun readCurrentMuted(state: State<Boolean>): Boolean = state.value

private fun readCurrentSpeed(state: State<Float>): Float = state.value

private fun readCurrentSeeking(state: State<Boolean>): Boolean = state.value
