/*
 * Builds a full-screen short-drama player: a vertical pager of episodes, a top bar with back,
 * speed and settings, and dialogs for ads, playback speed and episode selection. ShortVideoScreen
 * reads the launch extras once, passes them to ShortVideoState, and then reacts to that state's
 * items, loading, error and ad flags through keyed effects. Only the current page composes a
 * VideoSurface, so at most one ExoPlayer is alive at a time. VideoSurface reports positions and
 * completion through callbacks, and completion sets advanceRequested, which another effect turns
 * into a page scroll or a loadMore call. Playback speed is kept in private shared preferences
 * across launches.
 */
package com.sysalio.quizreward.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sysalio.quizreward.R
import com.sysalio.quizreward.ui.components.DialogBlue
import com.sysalio.quizreward.ui.components.GroupDialog
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Accent colour for the loading spinners, active action icons and the episode badge.
 */
val VideoGold = Color(0xFFFA6725)

/**
 * Screen entry point; state defaults to the activity-scoped view model, so rotation keeps the
 * loaded episodes.
 */
@Composable
fun ShortVideoScreen(activity: ShortVideoActivity, state: ShortVideoState = viewModel()) {
    // Keyed on the state object, so the extras are read and openInitial runs once per state
    // instance, not on every recomposition; a missing episode_count becomes 0 and missing strings
    // become empty.
    LaunchedEffect(state) {
        val series = activity.intent.getStringExtra("series").orEmpty()
        val cover = activity.intent.getStringExtra("cover").orEmpty()
        val sourceEpisodeCount = activity.intent.getIntExtra("episode_count", 0)
        state.openInitial(series, cover, sourceEpisodeCount)
    }
    val scope = rememberCoroutineScope()
    // pageCount is a lambda, so the pager picks up new pages as loadMore grows state.items without
    // rebuilding the pager state.
    val pager = rememberPagerState(pageCount = { state.items.size })
    var showChapters by rememberSaveable { mutableStateOf(false) }
    var muted by rememberSaveable { mutableStateOf(false) }
    val speedPreferences = remember(activity) { activity.applicationContext.getSharedPreferences("shortvideo_playback", Context.MODE_PRIVATE) }
    // The stored speed is read only on first composition; after a configuration change the saved
    // float is used, and either value goes through sanitize.
    var playbackSpeed by rememberSaveable {
        // A value stored under another type falls back to normal speed.
        val storedSpeed = try {
            speedPreferences.getFloat("speed", 1f)
        } catch (e: ClassCastException) {
            1f
        }
        mutableFloatStateOf(ShortVideoSpeed.sanitize(storedSpeed))
    }
    // Writes every speed change back, including the first sanitized value, so an out-of-range
    // stored speed is replaced on the next launch.
    LaunchedEffect(playbackSpeed) { speedPreferences.edit().putFloat("speed", playbackSpeed).apply() }
    var showSpeed by rememberSaveable { mutableStateOf(false) }
    // Closes the speed dialog when an ad appears, so it does not pop up again once the ad ends.
    LaunchedEffect(state.adShowing) { if (state.adShowing) showSpeed = false }
    // Set by episode completion or ad dismissal and cleared by the effect below once handled;
    // saveable so a pending advance survives rotation.
    var advanceRequested by rememberSaveable { mutableStateOf(false) }
    // Incrementing this changes the key around VideoSurface, which disposes the old player and
    // builds a new one; replay and chapter selection use it.
    var playbackSession by rememberSaveable { mutableIntStateOf(0) }
    var initialScrollApplied by rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state because the observer only reports later events.
    var isResumed by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Resumes only when the screen is resumed, items exist and no ad shows. Any key change first
    // runs onDispose, which pauses, so every resume follows a pause; for example, an ad appearing
    // pauses twice, once in dispose and once in the new effect.
    DisposableEffect(isResumed, state.items.isNotEmpty(), state.adShowing) {
        if (isResumed && state.items.isNotEmpty() && !state.adShowing) state.resume() else state.pause()
        onDispose { state.pause() }
    }
    // The first time items exist, jumps once to initialIndex clamped to the list, so index 12 with
    // 5 items lands on page 4. Episodes are remembered only after that jump, so page 0 is not
    // recorded first. It prefetches within the last four pages: with 10 items, page 6 triggers
    // loadMore because 6 >= 6. A set error stops prefetching until state.retry clears it.
    LaunchedEffect(pager.currentPage, state.items.size) {
        if (state.items.isNotEmpty() && !initialScrollApplied) {
            pager.scrollToPage(state.initialIndex.coerceIn(0, state.items.lastIndex))
            initialScrollApplied = true
        }
        if (initialScrollApplied) state.items.getOrNull(pager.currentPage)?.let(state::rememberEpisode)
        if (state.items.isNotEmpty() && pager.currentPage >= state.items.size - 4 && state.error == null) state.loadMore()
    }
    // Engagement is fetched only for the visible episode and only while resumed; the socialEnabled
    // key refetches when the config changes.
    LaunchedEffect(pager.currentPage, state.items.size, state.config.socialEnabled, isResumed) {
        if (isResumed) state.items.getOrNull(pager.currentPage)?.let { state.loadEngagement(it.id, true) }
    }
    // Re-runs when items, loading or error change, so a request waiting on loadMore continues when
    // new items arrive. If a next page exists, it scrolls and clears the request. On an error, it
    // drops the request. With nothing more to load, it drops it and shows a toast that the last
    // episode was reached. Otherwise it starts loadMore unless a load is already running.
    LaunchedEffect(advanceRequested, state.items.size, state.loading, state.error) {
        if (!advanceRequested) return@LaunchedEffect
        if (pager.currentPage + 1 < state.items.size) {
            pager.animateScrollToPage(pager.currentPage + 1)
            advanceRequested = false
        } else if (state.error != null) {
            advanceRequested = false
        } else if (!state.hasMore) {
            advanceRequested = false
            Toast.makeText(activity, "已播放到最后一集，可选集或查看其他短剧", Toast.LENGTH_SHORT).show()
        } else if (!state.loading) {
            state.loadMore()
        }
    }
    // Given to the ad dialog: closing the ad also moves on to the next episode.
    val continueVideo = {
        state.dismissAd()
        advanceRequested = true
    }

    Box(Modifier.fillMaxSize().background(Color.Black).navigationBarsPadding()) {
        if (state.items.isNotEmpty()) {
            // Swiping is disabled during an ad or a pending advance, so a manual swipe cannot race
            // animateScrollToPage. Keys by episode id keep each page tied to its episode as the
            // list grows.
            VerticalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !state.adShowing && !advanceRequested,
                key = { state.items[it].id },
            ) { index ->
                val item = state.items[index]
                Box(Modifier.fillMaxSize()) {
                    // Pages other than the current one stay empty black boxes, so only one player
                    // exists.
                    if (pager.currentPage == index) {
                        // A new item id or session disposes the previous surface, whose effect
                        // releases its player.
                        key(item.id, playbackSession) {
                            val nextEpisode = state.items.getOrNull(index + 1)
                            val fallbackCover = activity.intent.getStringExtra("cover").orEmpty()
                            val shouldPlay = isResumed && !state.adShowing && !showChapters
                            // On completion the saved position is reset to 0 so reopening starts
                            // from the beginning, and it auto-advances only when
                            // state.completed(item) returns false.
                            VideoSurface(
                                episode = item,
                                nextEpisode = nextEpisode,
                                fallbackCover = fallbackCover,
                                shouldPlay = shouldPlay,
                                muted = muted,
                                playbackSpeed = playbackSpeed,
                                storedPositionMs = state.position(item.id),
                                onPositionChanged = { state.savePosition(item.id, it) },
                                onCompleted = {
                                    state.savePosition(item.id, 0)
                                    if (!state.completed(item)) advanceRequested = true
                                },
                            ) {
                                // The overlay is composed inside the surface's Box, on top of the
                                // video and its gesture layer.
                                ShortVideoOverlay(item, state, activity, { showChapters = true })
                            }
                        }
                    }
                }
            }
        } else {
            // With no items: while loading, the cover from the intent is shown as a dimmed poster
            // behind the spinner. Otherwise the error text is shown, or a message chosen by
            // config.enabled, and a retry button appears only when there is an error.
            val fallbackSeries = activity.intent.getStringExtra("series").orEmpty()
            val fallbackCover = activity.intent.getStringExtra("cover").orEmpty()
            if (state.loading) {
                DramaPoster(ShortDrama(fallbackSeries, fallbackCover, 0))
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)))
            }
            Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (state.loading) {
                    CircularProgressIndicator(color = VideoGold)
                    Text("正在加载短剧…", modifier = Modifier.padding(top = 16.dp), color = Color.White)
                } else {
                    Text(state.error ?: if (state.config.enabled) "精彩短剧即将上线" else "短剧暂未开放", color = Color.White)
                    if (state.error != null) TextButton({ state.retry() }) { RetryLabel() }
                }
            }
        }

        // Composed after the pager, so the top bar draws above the video.
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ activity.finish() }) { BackIcon() }
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { showSpeed = true },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Icon(painterResource(R.drawable.ic_drama_speed), "播放倍速", Modifier.size(19.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(ShortVideoSpeed.label(playbackSpeed), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // Plain remember, so a configuration change closes the settings dialog.
            var showMenu by remember { mutableStateOf(false) }
            Box {
                IconButton({ showMenu = true }) { SettingsIcon() }
                if (showMenu) {
                    GroupDialog("播放设置", "关闭", { showMenu = false }, { showMenu = false }) {
                        DropdownMenuItem(
                            text = { MuteMenuItemText(muted) },
                            onClick = {
                                muted = !muted
                                showMenu = false
                            },
                        )
                        // Replay first sets the stored position to 0 and then bumps the session,
                        // so the rebuilt surface reads 0 as its start position.
                        DropdownMenuItem(
                            text = { ReplayMenuItemLabel() },
                            onClick = {
                                state.items.getOrNull(pager.currentPage)?.let { state.savePosition(it.id, 0) }
                                playbackSession += 1
                                showMenu = false
                            },
                        )
                        DropdownMenuItem(
                            text = { ExitMenuItemLabel() },
                            onClick = {
                                showMenu = false
                                activity.finish()
                            },
                        )
                    }
                }
            }
        }

        // Keying on adSequence builds a fresh dialog for each new ad, even if adShowing stays true
        // between ads.
        if (state.adShowing) {
            key(state.adSequence) {
                VideoAdDialog(activity, state.config.placementId, continueVideo)
            }
        }
        if (showSpeed && !state.adShowing) {
            GroupDialog("播放速度", "关闭", { showSpeed = false }, { showSpeed = false }) {
                // Lists ShortVideoSpeed.values in reverse order; the selected row is the one whose
                // value equals playbackSpeed exactly.
                ShortVideoSpeed.values.asReversed().forEach { speed ->
                    val selected = playbackSpeed == speed
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clickable {
                                playbackSpeed = speed
                                showSpeed = false
                            }
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            ShortVideoSpeed.label(speed),
                            Modifier.weight(1f),
                            color = if (selected) DialogBlue else Color(0xFF333333),
                            fontSize = 17.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                        if (selected) Text("✓", color = DialogBlue, fontSize = 21.sp)
                    }
                }
                // Footer note saying the setting only changes short-drama playback speed.
                Text(
                    "仅调整短剧播放速度",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
        }
        // Episode picker: a spinner while chapters load, a retry that reloads chapters for the
        // current page's series on failure, otherwise a four-column grid capped at 400dp. The
        // setters passed to chapterItemContent let it close the dialog, request an advance and
        // bump the session.
        if (showChapters) {
            GroupDialog("选集 · 全集免费", "关闭", { showChapters = false }, { showChapters = false }) {
                Text("已上架 ${state.chapters.size} 集", Modifier.padding(start = 20.dp, bottom = 16.dp), color = Color.Gray, fontSize = 12.sp)
                if (state.chapterLoading) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = VideoGold) }
                else if (state.chapterError != null) TextButton({ state.items.getOrNull(pager.currentPage)?.let { state.loadChapters(it.series) } }) { ChaptersRetryLabel() }
                else {
                    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = 400.dp).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(state.chapters, key = { it.id }) { chapter ->
                            chapterItemContent(chapter, state, pager, { showChapters = it }, { advanceRequested = it }, { playbackSession = it }, scope)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Plays one episode in its own ExoPlayer and layers gestures and the overlay over it. It works
 * through stream candidates, moving to the next one on each player error. The position is reported
 * every 600 ms and on pause. A tap toggles play, a long press toggles mute, and vertical drags
 * change brightness on the left half and volume on the right.
 */
@Composable
private fun VideoSurface(
    episode: ShortEpisode,
    nextEpisode: ShortEpisode?,
    fallbackCover: String,
    shouldPlay: Boolean,
    muted: Boolean,
    playbackSpeed: Float,
    storedPositionMs: Int,
    onPositionChanged: (Int) -> Unit,
    onCompleted: () -> Unit,
    overlay: @Composable BoxScope.() -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // The candidate list and the current candidate index reset when the episode or its URL
    // changes.
    val streamCandidates = remember(episode.id, episode.videoUrl) { ShortVideoRepository.streamCandidates(episode) }
    var sourceIndex by remember(episode.id, episode.videoUrl) { mutableIntStateOf(0) }
    // Follows the muted setting, but gestures can change it locally until the episode or setting
    // changes.
    var currentMuted by remember(episode.id, muted) { mutableStateOf(muted) }
    var volume by remember(episode.id) { mutableFloatStateOf(1f) }
    // Stays -1 until the first brightness drag.
    var brightness by remember(episode.id) { mutableFloatStateOf(-1f) }
    var showGesture by remember(episode.id) { mutableStateOf(false) }
    var gestureText by remember(episode.id) { mutableStateOf("") }
    val gestureScope = rememberCoroutineScope()
    // One player per episode id; playWhenReady starts false, so nothing plays until the shouldPlay
    // effect calls play.
    val player = remember(episode.id) {
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = false
            volume = 1f
        }
    }
    DisposableEffect(context) { onDispose { player.release() } }
    // Runs again whenever sourceIndex advances: it loads the chosen candidate, prepares it and
    // seeks to the stored position if it is positive. With no candidates, nothing is prepared.
    LaunchedEffect(episode.id, sourceIndex) {
        if (streamCandidates.isEmpty()) return@LaunchedEffect
        val index = sourceIndex.coerceIn(0, streamCandidates.lastIndex)
        player.setMediaSource(ShortVideoRepository.playbackMediaSource(context, streamCandidates[index]))
        player.prepare()
        if (storedPositionMs > 0) player.seekTo(storedPositionMs.toLong())
        player.repeatMode = Player.REPEAT_MODE_OFF
    }
    // STATE_ENDED triggers onCompleted. Each error moves to the next candidate until the last:
    // with three candidates, errors move 0 to 1, then 1 to 2, and an error on 2 leaves it there.
    LaunchedEffect(player) {
        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) onCompleted()
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (sourceIndex < streamCandidates.lastIndex) sourceIndex += 1
                }
            },
        )
    }
    // Before playing, an ended player is rewound to 0 and that position reported. When pausing,
    // the position is reported first, so a later resume starts there.
    LaunchedEffect(shouldPlay, episode.id) {
        if (shouldPlay) {
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
                onPositionChanged(0)
            }
            player.play()
        } else {
            onPositionChanged(player.currentPosition.toInt())
            player.pause()
        }
    }
    // Polls the position every 600 ms; the loop ends only when the effect is cancelled by disposal
    // or a key change.
    LaunchedEffect(player, episode.id) {
        while (true) {
            delay(600)
            onPositionChanged(player.currentPosition.toInt())
        }
    }
    LaunchedEffect(muted) { currentMuted = muted }
    // Mute forces volume 0, otherwise the drag volume is applied, clamped to 0..1.
    LaunchedEffect(currentMuted) {
        player.volume = if (currentMuted) 0f else volume.coerceIn(0f, 1f)
    }
    // Speed is sanitized again here before reaching the player.
    LaunchedEffect(playbackSpeed, episode.id) {
        player.setPlaybackParameters(PlaybackParameters(ShortVideoSpeed.sanitize(playbackSpeed)))
    }
    // Prewarms the following episode into the cache directory when it exists and differs from the
    // current one.
    LaunchedEffect(nextEpisode?.id) {
        if (nextEpisode != null && nextEpisode.id != episode.id) {
            ShortVideoRepository.prewarm(context, context.cacheDir, nextEpisode)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(episode.id) {
                // Taps are ignored while the gesture panel is visible, so ending a drag does not
                // also toggle play.
                detectTapGestures(
                    onLongPress = { currentMuted = !currentMuted },
                    onTap = { if (!showGesture) player.playWhenReady = !player.playWhenReady },
                )
            }
            .pointerInput(episode.id) {
                // The side is chosen at drag start by x against half the width. delta is -amount /
                // (height * density), so dragging up raises the value: height 2000 px, density 3,
                // drag up 600 px gives 600 / 6000 = 0.1.
                val density = context.resources.displayMetrics.density
                var adjustingBrightness = false
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        adjustingBrightness = offset.x < size.width / 2f
                        showGesture = true
                        gestureText = ""
                    },
                    onVerticalDrag = { change, amount ->
                        change.consume()
                        val delta = (-amount / (size.height * density)).coerceIn(-1f, 1f)
                        if (adjustingBrightness) {
                            // An unset (negative) window brightness counts as 0.5. The result is
                            // kept within 0.01..1, and the attributes are assigned back so the
                            // window applies the change.
                            val current = (activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f)
                            val next = (current + delta).coerceIn(0.01f, 1f)
                            activity?.window?.attributes = activity?.window?.attributes?.apply { screenBrightness = next }
                            brightness = next
                            gestureText = "亮度 ${(next * 100).roundToInt()}%"
                        } else {
                            // Dragging volume to 0 marks the player muted; any higher value
                            // unmutes it.
                            volume = (volume + delta).coerceIn(0f, 1f)
                            currentMuted = volume == 0f
                            player.volume = if (currentMuted) 0f else volume
                            gestureText = if (currentMuted) "音量 静音" else "音量 ${(volume * 100).roundToInt()}%"
                        }
                    },
                    onDragEnd = {
                        gestureScope.launch {
                            delay(800)
                            showGesture = false
                        }
                    },
                    onDragCancel = { showGesture = false },
                )
            },
    ) {
        // Controller-less view that crops to fill the screen and keeps the last frame when the
        // player resets, so there is no black gap.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    setShutterBackgroundColor(Color.Black.toArgb())
                    setKeepContentOnPlayerReset(true)
                }
            },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        // A play badge shows whenever playback is wanted but not running, such as after a tap
        // pause or while buffering.
        if (shouldPlay && !player.isPlaying && !showGesture) {
            Box(
                modifier = Modifier.align(Alignment.Center).size(88.dp).background(Color.Black.copy(alpha = 0.32f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_drama_play), null, Modifier.size(52.dp), tint = Color.White)
            }
        }
        if (showGesture) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .width(126.dp)
                    .height(126.dp)
                    .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Fill height is 60dp times brightness or volume, chosen by whether the
                    // gesture label starts with the brightness prefix.
                    Box(contentAlignment = Alignment.BottomCenter) {
                        Box(Modifier.width(6.dp).height(60.dp).background(Color.White.copy(alpha = 0.32f), RoundedCornerShape(3.dp)))
                        Box(
                            Modifier
                                .width(6.dp)
                                .height(60.dp * (if (gestureText.startsWith("亮度")) brightness else volume))
                                .background(Color.White, RoundedCornerShape(3.dp)),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(gestureText, color = Color.White, fontSize = 14.sp)
                }
            }
        }
        // Composed last so the overlay's buttons receive touches before the video box.
        overlay()
    }
}

/**
 * At bottom left: series, title and the latest episode number. At right: actions. Like and
 * favourite are disabled while an engagement request is busy or social features are off.
 */
@Composable
private fun BoxScope.ShortVideoOverlay(item: ShortEpisode, state: ShortVideoState, activity: ShortVideoActivity, showChapters: () -> Unit) {
    val social = state.engagement(item.id)
    Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 16.dp, end = 110.dp, bottom = 34.dp)) {
        Text("@${item.series}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(item.title, color = Color.White.copy(alpha = 0.88f), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp), maxLines = 2)
        Text("更新至第 ${item.episodeNumber} 集 · 全集免费", color = VideoGold, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp)) {
        VideoAction(R.drawable.ic_drama_like, if (social.liked) "已赞" else "点赞", active = social.liked, enabled = !social.busy && state.config.socialEnabled) {
            state.toggleLike(item, activity)
        }
        VideoAction(R.drawable.ic_drama_favorite, if (social.favorited) "已藏" else "收藏", active = social.favorited, enabled = !social.busy && state.config.socialEnabled) {
            state.toggleFavorite(item, activity)
        }
        VideoAction(R.drawable.ic_drama_share, "分享") { shareVideo(activity, item) }
        VideoAction(R.drawable.ic_drama_chapters, "选集", onClick = showChapters)
        GiftAnimation()
    }
}

/**
 * Fixed 58dp width keeps all action labels aligned in the column.
 */
@Composable
private fun VideoAction(icon: Int, label: String, active: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(58.dp)
            .heightIn(min = 58.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 7.dp)
            .semantics { contentDescription = label },
    ) {
        Box(
            modifier = Modifier.size(46.dp).background(Color.Black.copy(alpha = 0.34f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The heart animation is picked by label text, so renaming the like labels removes it.
            if (label == "点赞" || label == "已赞") HeartBurstAnimation(active)
            Icon(
                painterResource(icon),
                null,
                Modifier.size(24.dp),
                tint = if (active) VideoGold else Color.White.copy(alpha = 0.9f),
            )
        }
        Text(label, color = if (active) VideoGold else Color.White.copy(alpha = 0.9f), fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp), maxLines = 1)
    }
}

@Composable
private fun BackIcon() {
    Box(
        modifier = Modifier.size(30.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(R.drawable.ic_drama_back), stringResource(R.string.p1_shortvideo_back), Modifier.size(22.dp), tint = Color.White)
    }
}

@Composable
private fun SettingsIcon() {
    Text(stringResource(R.string.p1_qz_si), color = Color.White, fontSize = 18.sp)
}

/**
 * Sends plain text through the system chooser: the series as subject and a promotional line ending
 * with ShortVideoIntents.shareUrl as the body. NEW_TASK is added to the chooser intent.
 */
private fun shareVideo(activity: Activity, episode: ShortEpisode) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, episode.series)
        val shareText = "我在小豆视频追《${episode.series}》" +
            "，全集免费，最快第一时间刷到爽剧，拉你一起看：" +
            ShortVideoIntents.shareUrl(episode)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    activity.startActivity(
        Intent.createChooser(intent, "分享短剧").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        },
    )
}

/**
 * The label offers to restore sound when muted and to mute otherwise.
 */
@Composable
private fun MuteMenuItemText(muted: Boolean) {
    val label = if (muted) "恢复声音" else "静音"
    Text(label)
}

@Composable
private fun ReplayMenuItemLabel() {
    Text("从头播放")
}

@Composable
private fun ExitMenuItemLabel() {
    Text("退出")
}

@Composable
private fun RetryLabel() {
    Text("重试")
}

@Composable
private fun ChaptersRetryLabel() {
    Text("加载失败，重试")
}
