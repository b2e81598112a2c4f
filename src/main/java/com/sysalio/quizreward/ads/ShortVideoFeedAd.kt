package com.sysalio.quizreward.ads

import android.app.Activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun ShortVideoFeedAd(activity: Activity, placementId: String, onLoaded: () -> Unit, onFailed: () -> Unit) {
    // Callbacks are read through state, so new lambdas on recomposition do not rebuild the host.
    val loaded = rememberUpdatedState(onLoaded)
    val failed = rememberUpdatedState(onFailed)
    // A new host, and a new load, is created only when the activity or placement changes. The
    // effect keyed on host releases the old one, and the view keyed on host attaches the new one.
    val host = remember(activity, placementId) {
        ShortVideoAdHost(activity, placementId, { loaded.value() }, { failed.value() })
    }
    key(host) { AndroidView({ host }, Modifier.fillMaxWidth().height(280.dp)) }
    DisposableEffect(host) { host.load(); onDispose { host.release() } }
}
