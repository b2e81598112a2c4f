package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.idiomguide.ApiClient
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.PacketAvailability

// Chat row: avatar, sender name and a red-packet envelope whose label reflects the packet's availability.
// The envelope is only clickable while the packet is ready.
@Composable
private fun RewardChatRow(
    sender: String,
    index: Int,
    config: ApiClient.PlatformConfig?,
    availability: PacketAvailability,
    waitSeconds: Long,
    loadingThis: Boolean,
    onClick: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        ChatAvatar(index)
        // weight(1f) gives the column the width left after the avatar, so the envelope's fraction
        // applies to that width.
        Column(Modifier.padding(start = 9.dp).weight(1f), horizontalAlignment = Alignment.Start) {
            Text(sender, color = Color(0xFF18263B), fontSize = 14.sp)
            Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .height(126.dp)
                        .clickable(enabled = availability == PacketAvailability.READY, onClick = onClick),
                    contentAlignment = Alignment.TopStart
                ) {
                    // FillBounds stretches the envelope to the Box's 0.88-width by 126dp size,
                    // ignoring its aspect ratio.
                    Image(
                        painter = painterResource(R.drawable.reward_envelope_gold),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    // Used as an expression, this `when` must cover every PacketAvailability
                    // value, so adding a value will not compile until it gets a label here.
                    val bottom = when (availability) {
                        PacketAvailability.READY -> "送上红包，愿您好运滚滚"
                        // Minutes are not wrapped into hours, and seconds are zero-padded: 125
                        // shows "2:05", 3725 shows "62:05".
                        PacketAvailability.WAITING -> "${waitSeconds / 60}:${(waitSeconds % 60).toString().padStart(2, '0')} 后可领取"
                        // loadingThis tells the row whose packet is being processed apart from the
                        // other rows, which show a plain wait message.
                        PacketAvailability.BUSY -> if (loadingThis) "红包处理中…" else "请稍候"
                        PacketAvailability.EXHAUSTED -> "我已提现，分你好气运"
                        PacketAvailability.BLOCKED -> "当前红包暂不可参与"
                        PacketAvailability.UNAVAILABLE -> "广告任务未配置，请稍后刷新"
                    }
                    Text(
                        bottom,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
                        color = Color(0xFFFFE0A3),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Drawn after the image and the bottom label, so this badge sits on top of
                    // both.
                    if (availability == PacketAvailability.EXHAUSTED) {
                        Text(
                            "已领完",
                            modifier = Modifier.align(Alignment.TopCenter).padding(top = 15.dp)
                                .background(Color(0x55FFFFFF), RoundedCornerShape(10.dp))
                                .padding(horizontal = 15.dp, vertical = 3.dp),
                            color = Color.White,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
