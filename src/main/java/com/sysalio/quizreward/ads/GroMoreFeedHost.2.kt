package com.sysalio.quizreward.ads

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun GroMoreFeedCard(
    placementId: String,
    modifier: Modifier = Modifier
) {
    // A blank placement or a missing host Activity renders nothing, so no ad view is created.
    if (placementId.isBlank()) return
    val activity = LocalActivity.current ?: return
    var loaded by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf<GroMoreFeedHost?>(null) }
    // Until an express ad arrives the card is kept 1dp tall and transparent rather than removed,
    // so the AndroidView stays attached and its factory can start loading.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (loaded) 210.dp else 1.dp)
            .padding(start = 58.dp, end = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (loaded) Color.White else Color.Transparent)
    ) {
        AndroidView(
            factory = {
                GroMoreFeedHost(activity, placementId) { hasExpress ->
                    loaded = hasExpress
                }.also { host = it }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (loaded) 210.dp else 1.dp)
        )
    }
    // Runs once per composition entry; leaving composition releases the ad host.
    DisposableEffect(Unit) {
        onDispose {
            host?.release()
            host = null
        }
    }
}
