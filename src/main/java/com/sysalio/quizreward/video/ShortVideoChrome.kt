/*
 * Draws the player overlay for one short-video episode inside a BoxScope: a dark bottom gradient,
 * a right-hand column of like, share and favorite actions, the series and episode text with a
 * chapters link, and a bottom row with play/pause, elapsed time, a seek bar and total time.
 * Everything shown comes from the parameters, and the only local state is the seek bar's drag
 * flag. User actions go back out through the callbacks or through the functions on
 * VideoPlaybackControls. The seek bar calls seek with each new fraction and finishSeek once when a
 * tap, drag or accessibility action ends.
 */
package com.sysalio.quizreward.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.R
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Declared on BoxScope so each child can place itself with align. A count of zero or less leaves
 * the total out of the episode line.
 */
@Composable
fun BoxScope.ShortVideoChrome(
    item: ShortEpisode,
    count: Int,
    playback: VideoPlaybackControls,
    engagement: EpisodeEngagement?,
    busy: Boolean,
    socialError: String?,
    favorite: Boolean,
    onLike: () -> Unit,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
    onChapters: () -> Unit
) {
    // Emitted first so every later child draws on top of it. The 235dp gradient runs from
    // transparent to 88% black behind the text and controls.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(235.dp)
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f))
                )
            )
    )

    // The column is 60dp wide and sits 170dp above the bottom. That keeps it inside the 80dp the
    // text column leaves free at the end.
    Column(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 8.dp, bottom = 170.dp)
            .width(60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The checks run in a fixed order: busy, then error, then count, then the default. So busy
        // with an error still shows the loading label. An error with busy false shows the retry
        // label while the button stays enabled, so a tap calls onLike again.
        val likeLabel = when {
            busy -> "加载中"
            socialError != null -> "重试"
            engagement != null -> engagement.count.toString()
            else -> "点赞"
        }
        // A null engagement counts as not liked.
        val liked = engagement?.liked == true
        // Disabled only while busy, so taps can't pile up during a pending request.
        PlayerAction(
            R.drawable.ic_shortvideo_heart,
            likeLabel,
            if (liked) Color(0xFFFF3B5C) else Color.White,
            if (liked) "取消点赞" else "点赞",
            enabled = !busy,
            onLike
        )
        // Share is always enabled and always white.
        PlayerAction(R.drawable.ic_shortvideo_share, "分享", Color.White, "分享短剧", true, onShare)
        PlayerAction(
            R.drawable.ic_shortvideo_bookmark,
            if (favorite) "已追" else "追剧",
            if (favorite) Color(0xFFFFD76B) else Color.White,
            if (favorite) "取消追剧" else "追剧",
            true,
            onFavorite
        )
    }

    // The 80dp end padding keeps text out from under the action column. The 58dp bottom padding
    // clears the playback row.
    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(start = 16.dp, end = 80.dp, bottom = 58.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "《${item.series}》",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // A blank title falls back to a fixed prompt string.
        Text(
            item.title.ifBlank { "全集免费 · 上下滑动观看" },
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White.copy(alpha = 0.88f),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // The padding comes after clickable, so the 11dp above and below is part of the touch
        // area. For example, number 3 with count 0 gives the short form without a total.
        Text(
            if (count > 0) "第${item.number}集（共${count}集）  选集  ›" else "第${item.number}集  选集  ›",
            modifier = Modifier
                .clickable(onClick = onChapters)
                .padding(vertical = 11.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(start = 4.dp, end = 12.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The button is disabled when playback.enabled is false, and the icon and its description
        // follow playback.playing.
        IconButton(
            onClick = playback.toggle,
            modifier = Modifier.size(42.dp),
            enabled = playback.enabled
        ) {
            Icon(
                painterResource(
                    if (playback.playing) R.drawable.ic_shortvideo_pause else R.drawable.ic_shortvideo_play
                ),
                if (playback.playing) "暂停播放" else "继续播放",
                Modifier.size(21.dp),
                tint = Color.White
            )
        }
        // Both time labels are monospace with a 34dp minimum width, so changing digits don't shift
        // the seek bar.
        Text(
            ShortVideoPresentation.time(playback.position),
            modifier = Modifier.widthIn(min = 34.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center
        )
        // weight(1f) gives the seek bar all the width left between the two time labels.
        ShortVideoSeekBar(playback, Modifier.weight(1f).padding(horizontal = 9.dp))
        Text(
            ShortVideoPresentation.time(playback.duration),
            modifier = Modifier.widthIn(min = 34.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ShortVideoSeekBar(playback: VideoPlaybackControls, modifier: Modifier = Modifier) {
    // The pointerInput blocks restart only when enabled changes. They read playback through this
    // state so they always reach the latest callbacks, not the ones captured when the block
    // started.
    val currentPlayback = rememberUpdatedState(playback)
    // Only changes how the thumb is drawn.
    var dragging by remember { mutableStateOf(false) }
    // A duration of zero disables gestures and accessibility seeking, dims the track and hides the
    // thumb.
    val enabled = playback.enabled && playback.duration > 0

    // Maps an x position on the inset track to a 0..1 fraction.
    fun Density.ruleProgress(x: Float, width: Float): Float {
        // Worked example at density 2 and width 200px: padding is 8, track is 184, and x=100 gives
        // 92/184=0.5. If x is below the padding, the result clamps to 0. coerceAtLeast(1f) avoids
        // dividing by zero or a negative width when the bar is 8px or narrower.
        val padding = 4.dp.toPx()
        val track = (width - padding * 2).coerceAtLeast(1f)
        return ((x - padding) / track).coerceIn(0f, 1f)
    }

    Canvas(
        modifier = modifier
            .height(48.dp)
            .semantics(mergeDescendants = false) {
                // Exposes the clamped fraction as a 0..1 progress range. setProgress lets
                // accessibility services seek, and it returns false when disabled so the action
                // reports failure.
                contentDescription = "播放进度"
                progressBarRangeInfo = ProgressBarRangeInfo(
                    playback.fraction.coerceIn(0f, 1f),
                    0f..1f
                )
                setProgress { target ->
                    if (!enabled) return@setProgress false
                    // An accessibility seek commits at once, the same as a tap.
                    currentPlayback.value.seek(target.coerceIn(0f, 1f))
                    currentPlayback.value.finishSeek()
                    true
                }
            }
            .pointerInput(enabled) {
                // When disabled, no detector is installed, so taps fall through.
                if (enabled) {
                    detectTapGestures { offset ->
                        currentPlayback.value.seek(ruleProgress(offset.x, size.width.toFloat()))
                        currentPlayback.value.finishSeek()
                    }
                }
            }
            .pointerInput(enabled) {
                if (enabled) {
                    // Drag has its own pointerInput, separate from tap. Consuming each move keeps
                    // other handlers from acting on it. Both drag end and drag cancel clear the
                    // flag and call finishSeek, so a cancelled drag still commits its last
                    // fraction.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            dragging = true
                            currentPlayback.value.seek(ruleProgress(offset.x, size.width.toFloat()))
                        },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            currentPlayback.value.seek(
                                ruleProgress(change.position.x, size.width.toFloat())
                            )
                        },
                        onDragEnd = {
                            dragging = false
                            currentPlayback.value.finishSeek()
                        },
                        onDragCancel = {
                            dragging = false
                            currentPlayback.value.finishSeek()
                        }
                    )
                }
            }
    ) {
        // The same 4dp inset as in ruleProgress, so a touch lands where the thumb is drawn. The
        // end point is clamped so the track never runs backwards on tiny widths.
        val inset = 4.dp.toPx()
        val start = Offset(inset, size.height / 2)
        val end = Offset((size.width - inset).coerceAtLeast(inset), start.y)
        // With start.x 8, end.x 192 and fraction 0.25, the thumb sits at 8+184×0.25=54.
        val progress = Offset(
            start.x + (end.x - start.x) * playback.fraction.coerceIn(0f, 1f),
            start.y
        )
        // A dim full-length track, with the played part drawn brighter over it.
        drawLine(
            color = Color.White.copy(alpha = if (enabled) 0.32f else 0.15f),
            start = start,
            end = end,
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color.White.copy(alpha = if (enabled) 0.95f else 0.40f),
            start = start,
            end = progress,
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The thumb shows only when enabled. While dragging it grows from 2.5dp to 4dp and gets a
        // faint 9dp halo.
        if (enabled) {
            if (dragging) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.16f),
                    radius = 9.dp.toPx(),
                    center = progress
                )
            }
            drawCircle(
                color = Color.White,
                radius = if (dragging) 4.dp.toPx() else 2.5.dp.toPx(),
                center = progress
            )
        }
    }
}

/**
 * icon is a drawable resource id, description is the accessibility text and label is the visible
 * caption. enabled=false turns off the click only, not the look.
 */
@Composable
private fun PlayerAction(
    icon: Int,
    label: String,
    tint: Color,
    description: String,
    enabled: Boolean,
    action: () -> Unit
) {
    // Fills the 60dp parent width, and clickable comes before padding, so the whole cell including
    // its padding is tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = action)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Icon(
            painterResource(icon),
            description,
            Modifier.size(31.dp),
            tint = tint
        )
        // The label is one line, ellipsized to fit the 60dp column, so a long like count gets cut.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
