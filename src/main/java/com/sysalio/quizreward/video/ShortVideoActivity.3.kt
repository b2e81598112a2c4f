/*
 * Plays one short-video episode in a PlayerView and keeps all per-episode playback state keyed by
 * item.id, so moving to a new episode resets that state. Player setup and teardown run in a
 * DisposableEffect through playerEffect, which gets the state holders. Separate effects push mute,
 * speed and play/pause into the player, poll position every 250 ms while it plays, and prefetch
 * the next episode after a delay once enough is buffered. Taps toggle pause or replay. A seek drag
 * only records a fraction until it is released. The overlay gets a VideoPlaybackControls snapshot
 * built on each recomposition.
 */
package com.sysalio.quizreward.video

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Accent colour for the buffering spinner.
 */
private val VideoGold = Color(0xFFFA6725)

/**
 * initialPosition only seeds resumePosition when item.id changes, so later changes to it are
 * ignored until the next episode.
 */
@Composable
private fun VideoSurface(
    item: ShortEpisode,
    nextItem: ShortEpisode?,
    fallbackCover: String,
    active: Boolean,
    muted: Boolean,
    playbackSpeed: Float,
    initialPosition: Int,
    savePosition: (Int) -> Unit,
    onComplete: () -> Unit,
    overlay: @Composable BoxScope.(VideoPlaybackControls) -> Unit
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Built once per context and reused across episodes, so the same view lasts through item
    // changes while the state below resets.
    val view = remember(context) {
        PlayerView(context).apply {
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setShutterBackgroundColor(0x00000000)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
    // Starts as null and is filled asynchronously; because the player effect is keyed on this
    // value, it runs again once the factory arrives.
    val mediaFactory = produceState<DataSource.Factory?>(null, appContext) {
        value = ShortVideoMediaCache.playbackFactory(appContext)
    }
    // Every holder keyed on item.id is recreated for a new episode: for example, progress goes
    // back to 0 and buffering starts true, so the spinner shows first.
    val prepared = remember(item.id) { mutableStateOf(false) }
    val firstFrame = remember(item.id) { mutableStateOf(false) }
    val buffering = remember(item.id) { mutableStateOf(true) }
    val error = remember(item.id) { mutableStateOf(false) }
    val errorDetail = remember(item.id) { mutableStateOf("") }
    val paused = remember(item.id) { mutableStateOf(false) }
    val ended = remember(item.id) { mutableStateOf(false) }
    val progress = remember(item.id) { mutableFloatStateOf(0f) }
    val positionMs = remember(item.id) { mutableIntStateOf(0) }
    val durationMs = remember(item.id) { mutableIntStateOf(0) }
    val seeking = remember(item.id) { mutableStateOf(false) }
    val seekFraction = remember(item.id) { mutableFloatStateOf(0f) }
    val player = remember(item.id) { mutableStateOf<ExoPlayer?>(null) }
    val resumePosition = remember(item.id) { mutableIntStateOf(initialPosition) }
    val bufferedAhead = remember(item.id) { mutableLongStateOf(0L) }
    val actuallyPlaying = remember(item.id) { mutableStateOf(false) }
    val retryCount = remember(item.id) { mutableIntStateOf(0) }
    // rememberUpdatedState lets long-lived effects and callbacks read the latest callbacks and
    // flags without restarting when these change.
    val currentOnCompleted = rememberUpdatedState(onComplete)
    val currentOnPositionChanged = rememberUpdatedState(savePosition)
    val currentActive = rememberUpdatedState(active)
    val currentPaused = rememberUpdatedState(paused.value)
    val currentMuted = rememberUpdatedState(muted)
    val currentPlaybackSpeed = rememberUpdatedState(playbackSpeed)
    val currentSeeking = rememberUpdatedState(seeking.value)
    // Player lifecycle; rebuilt when the view, media factory, retry count or active state change.
    DisposableEffect(view, mediaFactory.value, retryCount.intValue, active) {
        // The holders are passed in rather than their values, so any writes made through them land
        // in the same state that the UI and effects here read.
        playerEffect(active, context, view, item, mediaFactory, prepared, firstFrame, error, errorDetail, buffering, ended, bufferedAhead, player, currentMuted, currentPlaybackSpeed, durationMs, progress, positionMs, currentActive, currentOnCompleted, actuallyPlaying, resumePosition, currentPaused, currentSeeking, currentOnPositionChanged, this)
    }

    // playWhenReady is true only while active and not paused, seeking or ended; muting sets volume
    // to 0 and leaves playback running.
    LaunchedEffect(player.value, active, paused.value, muted, ended.value, seeking.value) {
        player.value?.run {
            volume = if (muted) 0f else 1f
            playWhenReady = active && !paused.value && !seeking.value && !ended.value
            // When a prepared player pauses, the position is saved after clamping into
            // 0..Int.MAX_VALUE, so a negative or oversized Long cannot wrap in toInt.
            if (paused.value && prepared.value) {
                currentOnPositionChanged.value(currentPosition.coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            }
        }
    }
    LaunchedEffect(player.value, playbackSpeed) {
        // The same sanitized value goes to both the player and the log line, so the log matches
        // what was set.
        player.value?.setPlaybackSpeed(ShortVideoSpeed.sanitize(playbackSpeed))
        player.value?.let {
            Log.i("ShortVideoBuffer", "playback_speed episode=${item.id} value=${ShortVideoSpeed.sanitize(playbackSpeed)}")
        }
    }
    LaunchedEffect(player.value, prepared.value, active, paused.value, ended.value, seeking.value, error.value) {
        // The loop restarts when any key changes and ends as soon as one condition fails or the
        // player is gone.
        while (prepared.value && active && !paused.value && !ended.value && !error.value && !seeking.value) {
            val value = player.value ?: break
            val duration = value.duration
            // Skipped while the duration is unknown or not positive, which avoids dividing by
            // zero; for example, position 30000 of duration 120000 gives progress 0.25.
            if (duration > 0L) {
                durationMs.intValue = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                positionMs.intValue = value.currentPosition.coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                progress.floatValue = (positionMs.intValue.toFloat() / duration).coerceIn(0f, 1f)
                // Buffered-ahead time is buffered position minus current position, floored at 0;
                // it gates the prefetch below.
                bufferedAhead.longValue = (value.bufferedPosition - value.currentPosition).coerceAtLeast(0L)
            }
            delay(250L)
        }
    }

    val nextUrl = ShortVideoBufferPolicy.nextUrl(item, nextItem)
    // Every flag must hold together with at least 4000 ms buffered ahead; any stall, pause, seek,
    // error or end makes this false.
    val canPrefetch = active &&
        actuallyPlaying.value &&
        firstFrame.value &&
        !buffering.value &&
        !paused.value &&
        !seeking.value &&
        !error.value &&
        !ended.value &&
        bufferedAhead.longValue >= 4000L
    // If canPrefetch turns false during the 3000 ms delay, the effect is cancelled and nothing is
    // fetched; a new nextUrl restarts the wait.
    LaunchedEffect(canPrefetch, nextUrl) {
        if (canPrefetch && nextUrl != null) {
            delay(3000L)
            ShortVideoMediaCache.prefetch(appContext, nextUrl)
        }
    }

    // Does nothing until the player is prepared and has no error. After the end it seeks to 0 and
    // clears ended and paused, so the playWhenReady effect starts playback again; otherwise it
    // just flips paused.
    val togglePlayback = remember(error, prepared, ended, player, positionMs, resumePosition, progress, paused) {
        {
            if (!error.value && prepared.value) {
                if (ended.value) {
                    player.value?.seekTo(0L)
                    positionMs.intValue = 0
                    resumePosition.intValue = 0
                    progress.floatValue = 0f
                    ended.value = false
                    paused.value = false
                } else {
                    paused.value = !paused.value
                }
            }
            // Returning Unit keeps the lambda typed as () -> Unit for clickable.
            Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = togglePlayback),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        // Until the first frame, a poster built from the series and cover sits over the video with
        // a dark scrim; a blank cover falls back to fallbackCover.
        if (!firstFrame.value) {
            DramaPoster(ShortDrama(item.series, item.cover.ifBlank { fallbackCover }, 0))
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
        }
        // The error panel wins over the buffering spinner, and both win over the pause or replay
        // glyph.
        if (error.value) {
            Column(Modifier.align(Alignment.Center).padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Text("视频暂时无法播放", color = Color.White)
                Text(errorDetail.value, color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
                // Incrementing retryCount changes a key of the player DisposableEffect, so it is
                // disposed and run again; retryCount itself resets when item.id changes.
                TextButton(onClick = { retryCount.intValue = retryCount.intValue + 1 }) { Text("重试") }
            }
        } else if (buffering.value || !firstFrame.value) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                CircularProgressIndicator(color = VideoGold)
                Text("正在缓冲…", modifier = Modifier.padding(top = 12.dp), color = Color.White, fontSize = 13.sp)
            }
        } else if (paused.value || ended.value) {
            Text(
                if (ended.value) "↻ 点击重播" else "▶",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 32.sp
            )
        }

        // During a drag, the shown time follows the drag fraction converted by seekPosition rather
        // than the player position.
        val visibleProgress = if (seeking.value) {
            ShortVideoPresentation.seekPosition(seekFraction.floatValue, durationMs.intValue)
        } else {
            positionMs.intValue
        }
        val visibleDuration = durationMs.intValue
        // The shown play state comes from actuallyPlaying, not from paused, and is forced false on
        // error.
        val visiblePlaying = actuallyPlaying.value && !error.value
        val progressEnabled = prepared.value && !error.value
        val progressFraction = if (seeking.value) seekFraction.floatValue else progress.floatValue
        // A drag only records the clamped fraction and does not move the player. Setting seeking
        // also clears playWhenReady and stops the polling loop until release.
        val onSeek = remember(prepared, error, seeking, seekFraction) {
            { value: Float ->
                if (prepared.value && !error.value) {
                    seeking.value = true
                    seekFraction.floatValue = value.coerceIn(0f, 1f)
                }
                Unit
            }
        }
        // On release, the fraction becomes a millisecond position, the player seeks there,
        // resumePosition and progress follow, ended clears, and the position is saved. seeking is
        // cleared even when the seek was ignored, so playback is never left blocked.
        val onSeekFinished = remember(seeking, prepared, error, positionMs, seekFraction, durationMs, player, resumePosition, progress, ended, currentOnPositionChanged) {
            {
                if (seeking.value && prepared.value && !error.value) {
                    positionMs.intValue = ShortVideoPresentation.seekPosition(seekFraction.floatValue, durationMs.intValue)
                    player.value?.seekTo(positionMs.intValue.toLong())
                    resumePosition.intValue = positionMs.intValue
                    progress.floatValue = seekFraction.floatValue
                    ended.value = false
                    currentOnPositionChanged.value(positionMs.intValue)
                }
                seeking.value = false
            }
        }
        // A fresh controls object is built on each recomposition, carrying the callbacks
        // remembered above.
        overlay(
            VideoPlaybackControls(
                visibleProgress,
                visibleDuration,
                visiblePlaying,
                progressEnabled,
                progressFraction,
                togglePlayback,
                onSeek,
                onSeekFinished
            )
        )
    }
}
