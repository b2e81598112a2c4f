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
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.PagerState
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sysalio.quizreward.R
import com.sysalio.quizreward.ads.ShortVideoFeedAd
import com.sysalio.quizreward.ui.components.DialogBlue
import com.sysalio.quizreward.ui.components.GroupDialog
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen host of ShortVideoScreen, started by the catalogue with the extras series, cover and
 * episode_count.
 */
class ShortVideoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { ShortVideoScreen(this) }
    }
}

/**
 * Accent colour for the loading and buffering spinners and the playing episode in the picker.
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
    val foreground = remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var isResumed by foreground
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keeps the screen on only while the screen is resumed, items exist and no ad shows; playback
    // itself follows shouldPlay below.
    DisposableEffect(isResumed, state.items.isNotEmpty(), state.adShowing) {
        keepScreenOnEffect(state, activity, foreground)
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
                                item = item,
                                nextItem = nextEpisode,
                                fallbackCover = fallbackCover,
                                active = shouldPlay,
                                muted = muted,
                                onMutedChange = { muted = it },
                                // A fling on the video turns the page as a swipe on the pager would,
                                // under the pager's own userScrollEnabled condition.
                                onFling = { step ->
                                    if (!state.adShowing && !advanceRequested) scope.launch { pager.animateScrollToPage(pager.currentPage + step) }
                                },
                                playbackSpeed = playbackSpeed,
                                initialPosition = state.position(item.id),
                                savePosition = { state.savePosition(item.id, it) },
                                onComplete = {
                                    state.savePosition(item.id, 0)
                                    if (!state.completed(item)) advanceRequested = true
                                },
                            ) { controls ->
                                // The overlay is composed inside the surface's Box, on top of the
                                // video.
                                ShortVideoChrome(
                                    item,
                                    state.episodeCount(item.series),
                                    controls,
                                    state.engagements[item.id],
                                    item.id in state.socialBusy,
                                    state.socialErrors[item.id],
                                    item.series in state.favorites,
                                    onLike = { state.toggleLike(item.id) },
                                    onFavorite = { state.toggleFavorite(item) },
                                    onShare = { shareVideo(activity, item) },
                                    onChapters = { showChapters = true },
                                )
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
                            chapterItemContent(chapter, state, pager, { showChapters = it }, { advanceRequested = it }, { playbackSession += it }, scope)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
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
 * Sends plain text through the system chooser: the series as subject and
 * ShortVideoPresentation.shareText as the body. NEW_TASK is added to the chooser intent.
 */
private fun shareVideo(activity: Activity, episode: ShortEpisode) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, episode.series)
        putExtra(Intent.EXTRA_TEXT, ShortVideoPresentation.shareText(episode))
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

/*
 * Holds helper accessors for Compose state holders, an effect that manages the window's
 * keep-screen-on flag for the short video screen, and a dialog that shows a feed ad with a timed
 * fallback. The effect and the dialog both take the activity directly: the effect changes its
 * window flags, and the dialog passes it to the ad view. The dialog tracks whether the ad has
 * rendered, and that flag decides whether its eight second timeout still runs.
 */
/**
 * Each pair only reads or writes one holder's value; the float and int pairs use floatValue and
 * intValue rather than a boxed value.
 */
private fun readShowChapters(ref: MutableState<Boolean>) = ref.value
private fun writeShowChapters(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }
private fun readMuted(ref: MutableState<Boolean>) = ref.value
private fun writeMuted(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }
private fun readPlaybackSpeed(ref: MutableFloatState) = ref.floatValue
private fun writePlaybackSpeed(ref: MutableFloatState, v: Float) { ref.floatValue = v }
private fun readShowSpeed(ref: MutableState<Boolean>) = ref.value
private fun writeShowSpeed(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }
private fun readAdvanceRequested(ref: MutableState<Boolean>) = ref.value
private fun writeAdvanceRequested(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }
private fun readPlaybackSession(ref: MutableIntState) = ref.intValue
private fun writePlaybackSession(ref: MutableIntState, v: Int) { ref.intValue = v }
private fun readInitialScrollApplied(ref: MutableState<Boolean>) = ref.value
private fun writeInitialScrollApplied(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }
private fun readForeground(ref: MutableState<Boolean>) = ref.value
private fun writeForeground(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }

// Keeps the screen awake only while in the foreground, with videos loaded and no ad showing.
private fun DisposableEffectScope.keepScreenOnEffect(
    state: ShortVideoState,
    activity: ShortVideoActivity,
    foreground: MutableState<Boolean>
): DisposableEffectResult {
    // All three conditions must hold, so being in the foreground with items loaded but an ad
    // showing clears the flag. The value is computed once, each time the effect starts.
    val shouldKeepScreenOn = foreground.value && state.items.isNotEmpty() && !state.adShowing
    if (shouldKeepScreenOn) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // Disposal always clears the flag, so leaving composition never leaves the screen held on.
    return onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
private fun readMenu(ref: MutableState<Boolean>) = ref.value
private fun writeMenu(ref: MutableState<Boolean>, v: Boolean) { ref.value = v }

@Composable
private fun VideoAdDialog(activity: ShortVideoActivity, placementId: String, onContinue: () -> Unit) {
    // Becomes true once the ad reports it is ready to render. That change restarts the keyed
    // effect below, which cancels a timeout still waiting.
    var adLoaded by remember { mutableStateOf(false) }
    // Lets the delayed timeout and the failure callback call the latest onContinue without
    // restarting the effect when the lambda changes.
    val latestOnContinue = rememberUpdatedState(onContinue)
    // Continue without the ad if it has not loaded within 8 seconds.
    LaunchedEffect(adLoaded) {
        if (!adLoaded) {
            // If render readiness arrives after, say, 3000 ms, the coroutine is cancelled here and
            // onContinue is not called by the timeout.
            delay(8000L)
            Log.w("ShortVideoAdDiag", "dialog_timeout stage=load_or_render")
            latestOnContinue.value()
        }
    }
    GroupDialog(
        title = "广告",
        confirm = "跳过广告，继续观看",
        onConfirm = onContinue,
        onDismiss = onContinue
    ) {
        ShortVideoFeedAd(
            activity = activity,
            placementId = placementId,
            onLoaded = { adLoaded = true },
            onFailed = { latestOnContinue.value() }
        )
        // Shown only until the render-ready callback sets adLoaded.
        if (!adLoaded) Text("正在加载…", color = Color.Gray)
    }
}

/*
 * Plays one short-video episode in a PlayerView and keeps all per-episode playback state keyed by
 * item.id, so moving to a new episode resets that state. Player setup and teardown run in a
 * DisposableEffect through playerEffect, which gets the state holders. Separate effects push mute,
 * speed and play/pause into the player, poll position every 250 ms while it plays, and prefetch
 * the next episode after a delay once enough is buffered. Taps toggle pause or replay, a long press
 * toggles mute, and vertical drags change brightness on the left half and volume on the right; a
 * fling turns the page instead. A seek drag only records a fraction until it is released. The
 * overlay gets a VideoPlaybackControls snapshot built on each recomposition.
 */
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
    onMutedChange: (Boolean) -> Unit,
    onFling: (Int) -> Unit,
    playbackSpeed: Float,
    initialPosition: Int,
    savePosition: (Int) -> Unit,
    onComplete: () -> Unit,
    overlay: @Composable BoxScope.(VideoPlaybackControls) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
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
    var volume by remember(item.id) { mutableFloatStateOf(1f) }
    // Stays -1 until the first brightness drag.
    var brightness by remember(item.id) { mutableFloatStateOf(-1f) }
    var showGesture by remember(item.id) { mutableStateOf(false) }
    var gestureText by remember(item.id) { mutableStateOf("") }
    val gestureScope = rememberCoroutineScope()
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
        videoSurfaceEffect(active, context, view, item, mediaFactory, prepared, firstFrame, error, errorDetail, buffering, ended, bufferedAhead, player, currentMuted, currentPlaybackSpeed, durationMs, progress, positionMs, currentActive, currentOnCompleted, actuallyPlaying, resumePosition, currentPaused, currentSeeking, currentOnPositionChanged, this)
    }

    // playWhenReady is true only while active and not paused, seeking or ended; muting sets volume
    // to 0 and leaves playback running, otherwise the drag volume is applied, clamped to 0..1.
    LaunchedEffect(player.value, active, paused.value, muted, ended.value, seeking.value) {
        player.value?.run {
            this.volume = if (muted) 0f else volume.coerceIn(0f, 1f)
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
        bufferedAhead.longValue >= ShortVideoBufferPolicy.REQUIRED_BUFFER_MS
    // If canPrefetch turns false during the 3000 ms delay, the effect is cancelled and nothing is
    // fetched; a new nextUrl restarts the wait.
    LaunchedEffect(canPrefetch, nextUrl) {
        if (canPrefetch && nextUrl != null) {
            delay(ShortVideoBufferPolicy.STABLE_DELAY_MS)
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
            // A long press toggles mute; the drag below consumes its moves, so ending a drag is
            // neither a tap nor a long press.
            .combinedClickable(
                onLongClick = { onMutedChange(!currentMuted.value) },
                onClick = togglePlayback,
            )
            .pointerInput(item.id) {
                // The side is chosen at drag start by x against half the width. delta is -amount /
                // (height * density), so dragging up raises the value: height 2000 px, density 3,
                // drag up 600 px gives 600 / 6000 = 0.1. A drag released faster than 1000 dp/s is
                // a fling that belongs to the pager: the values from its start are put back and
                // the page turns, up to the next episode, down to the previous one.
                val density = context.resources.displayMetrics.density
                var adjustingBrightness = false
                val tracker = VelocityTracker()
                var startBrightness = -1f
                var startVolume = 1f
                var startMuted = false
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        tracker.resetTracking()
                        startBrightness = activity?.window?.attributes?.screenBrightness ?: -1f
                        startVolume = volume
                        startMuted = currentMuted.value
                        adjustingBrightness = offset.x < size.width / 2f
                        showGesture = true
                        gestureText = ""
                    },
                    onVerticalDrag = { change, amount ->
                        tracker.addPointerInputChange(change)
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
                            onMutedChange(volume == 0f)
                            player.value?.volume = volume
                            gestureText = if (volume == 0f) "音量 静音" else "音量 ${(volume * 100).roundToInt()}%"
                        }
                    },
                    onDragEnd = {
                        val velocity = tracker.calculateVelocity().y
                        if (abs(velocity) > 1000.dp.toPx()) {
                            if (adjustingBrightness) {
                                activity?.window?.attributes = activity?.window?.attributes?.apply { screenBrightness = startBrightness }
                            } else {
                                volume = startVolume
                                onMutedChange(startMuted)
                                player.value?.volume = if (startMuted) 0f else startVolume
                            }
                            showGesture = false
                            onFling(if (velocity < 0f) 1 else -1)
                        }
                        gestureScope.launch {
                            delay(800)
                            showGesture = false
                        }
                    },
                    onDragCancel = { showGesture = false },
                )
            },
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

/**
 * One cell of the episode picker, highlighted for the playing episode. A tap puts the series in the
 * pager, closes the picker, drops a pending advance, bumps the session so the surface starts anew
 * and scrolls to the chosen episode.
 */
@Composable
private fun LazyGridItemScope.chapterItemContent(
    chapter: ShortEpisode,
    state: ShortVideoState,
    pager: PagerState,
    setShowChapters: (Boolean) -> Unit,
    setAdvanceRequested: (Boolean) -> Unit,
    bumpPlaybackSession: (Int) -> Unit,
    scope: CoroutineScope,
) {
    val current = state.items.getOrNull(pager.currentPage)?.id == chapter.id
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(if (current) VideoGold else Color(0xFFF2F2F2), RoundedCornerShape(8.dp))
            .clickable {
                val index = state.selectChapter(chapter)
                setShowChapters(false)
                setAdvanceRequested(false)
                bumpPlaybackSession(1)
                scope.launch { pager.scrollToPage(index) }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text("第${chapter.number}集", color = if (current) Color.White else Color(0xFF333333), fontSize = 14.sp)
    }
}
