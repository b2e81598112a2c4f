package com.sysalio.quizreward.ads

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** 首页 Banner 广告位 */
@Composable
fun HomeGroMoreBanner(modifier: Modifier = Modifier) {
    PageGroMoreBanner("YOUR_BANNER_PLACEMENT_ID", modifier)
}

/** 仅加载出素材后再占位并显示（避免空白位）；可手动关闭 */
@Composable
fun PageGroMoreBanner(
    placementId: String,
    modifier: Modifier = Modifier,
) {
    if (placementId.isBlank()) return
    // Without an Activity nothing is shown.
    val activity = LocalActivity.current ?: return
    var loaded by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf<GroMoreBannerHost?>(null) }
    var dismissed by remember { mutableStateOf(false) }
    if (!dismissed) {
        // Outer height 53 dp is the 45 dp banner plus 4 dp top and bottom padding. Until loaded,
        // both shrink to 1 dp, so the view is created without reserving a blank slot.
        Box(
            modifier
                .fillMaxWidth()
                .height(if (loaded) (53).dp else 1.dp)
                .background(Color.White)
                .padding(horizontal = 4.dp, vertical = if (loaded) 4.dp else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // factory runs once per view. Keeping host lets close and dispose reach it.
            AndroidView(
                factory = { _ ->
                    GroMoreBannerHost(activity, placementId) { loaded = it }.also { host = it }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (loaded) (45).dp else 1.dp),
            )
            if (loaded) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(0xCC1F1F1F))
                        .clickable {
                            // Setting dismissed drops the Box and its view from composition. host
                            // is released and cleared here so the later dispose step finds null
                            // and skips a second release.
                            dismissed = true
                            loaded = false
                            host?.release()
                            host = null
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("×", color = Color.White, fontSize = 20.sp)
                }
            }
        }
    }
    // Keyed on Unit, this runs once and releases whatever host is still held when the composable
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            host?.release()
            host = null
        }
    }
}
