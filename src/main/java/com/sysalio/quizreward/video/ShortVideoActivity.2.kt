/*
 * Holds helper accessors for Compose state holders, an effect that manages the window's
 * keep-screen-on flag for the short video screen, and a dialog that shows a feed ad with a timed
 * fallback. The effect and the dialog both take the activity directly: the effect changes its
 * window flags, and the dialog passes it to the ad view. The dialog tracks whether the ad has
 * rendered, and that flag decides whether its eight second timeout still runs.
 */
package com.sysalio.quizreward.video

import android.util.Log
import android.view.WindowManager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.sysalio.quizreward.ads.ShortVideoFeedAd
import com.sysalio.quizreward.ui.components.GroupDialog
import kotlinx.coroutines.delay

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
    // Lets the delayed timeout and the close callback call the latest onContinue without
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
        body = "跳过广告，继续观看",
        onPositive = onContinue,
        onDismiss = onContinue
    ) {
        ShortVideoFeedAd(
            activity = activity,
            placementId = placementId,
            onRenderReady = { adLoaded = true },
            onClosed = { latestOnContinue.value() }
        )
        // Shown only until the render-ready callback sets adLoaded.
        if (!adLoaded) Text("正在加载…", color = Color.Gray)
    }
}
