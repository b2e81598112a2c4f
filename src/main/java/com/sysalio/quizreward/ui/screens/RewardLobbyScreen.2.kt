package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.idiomguide.ApiClient
import com.sysalio.quizreward.data.PacketAvailability
import com.sysalio.quizreward.ui.components.ReferenceRewardDialog

private val LobbyRed = Color(0xFFE54A3F)

private val LobbyRedDark = Color(0xFFC8322D)

internal fun selectedCode(selectedCode: MutableState<String>) = selectedCode.value

internal fun setSelectedCode(selectedCode: MutableState<String>, value: String) { selectedCode.value = value }

internal fun elapsed(elapsed: MutableLongState) = elapsed.longValue

internal fun setElapsed(elapsed: MutableLongState, value: Long) { elapsed.longValue = value }

internal fun setFeedGeneration(feedGeneration: MutableIntState, value: Int) { feedGeneration.intValue = value }

internal fun feedGeneration(feedGeneration: MutableIntState) = feedGeneration.intValue

internal fun visibleStreamItems(visibleStreamItems: MutableIntState) = visibleStreamItems.intValue

internal fun setVisibleStreamItems(visibleStreamItems: MutableIntState, value: Int) { visibleStreamItems.intValue = value }

// Server time advanced by the locally elapsed milliseconds since the config was observed.
internal fun remainingWait(
    observedAt: Long,
    elapsed: MutableLongState,
    config: ApiClient.PlatformConfig?
): Long {
    // Without a config there is nothing to wait for, so the wait is 0.
    if (config == null) return 0L
    // Integer division drops the sub-second part, and a negative delta is clamped so the estimate
    // never moves before serverTime. For example, serverTime 1000, observedAt 5000 ms and elapsed
    // 12500 ms give 7 seconds, so serverNow is 1007.
    val serverNow = config.serverTime + (elapsed(elapsed) - observedAt).coerceAtLeast(0L) / 1_000L
    // Never negative, so a past nextAvailableTime reads as no wait. With nextAvailableTime 1060
    // and serverNow 1007 the wait is 53 seconds.
    return (config.nextAvailableTime - serverNow).coerceAtLeast(0L)
}

@Composable
private fun NewcomerRewardDialog(
    points: Int,
    claimed: Boolean,
    claiming: Boolean,
    onClaim: () -> Unit,
    onDismiss: () -> Unit
) {
    // The primary button is disabled while claiming, which blocks repeated claim taps. Once
    // claimed it only dismisses.
    ReferenceRewardDialog(
        title = if (claimed) "新人红包已领取" else "新人专享红包",
        valueText = "$points 积分",
        message = if (claimed) "奖励已存入账户，积分余额以服务器记录为准。" else "新用户仅可领取一次，积分以服务器到账记录为准。具体提现条件请查看提现页面。",
        primaryText = if (claiming) "领取中…" else if (claimed) "知道了" else "立即领取",
        onPrimary = if (claimed) onDismiss else onClaim,
        onDismiss = onDismiss,
        primaryEnabled = !claiming,
        secondaryText = if (claimed) "关闭" else "稍后领取"
    )
}

@Composable
private fun RedPacketCountdownBar(
    availability: PacketAvailability,
    waitSeconds: Long,
    remainingToday: Int
) {
    val text = when (availability) {
        PacketAvailability.READY -> "红包已就绪"
        // Minutes are not wrapped into hours: 125 s shows "2:05" and 3725 s shows "62:05".
        PacketAvailability.WAITING -> "下个红包 ${waitSeconds / 60}:${(waitSeconds % 60).toString().padStart(2, '0')}"
        PacketAvailability.BUSY -> "红包正在结算…"
        PacketAvailability.EXHAUSTED -> "今日红包已领完"
        PacketAvailability.BLOCKED -> "红包暂不可领取"
        PacketAvailability.UNAVAILABLE -> "红包任务准备中"
    }
    val ready = availability == PacketAvailability.READY
    Row(
        Modifier
            .fillMaxWidth()
            .background((if (ready) Color(0xFFFFF2D6) else Color.White).copy(alpha = if (ready) 0.94F else 0.72F))
            .padding(horizontal = 18.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "🧧 红包倒计时",
            color = if (ready) LobbyRedDark else Color(0xFF5B4A3A),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // Takes up the free width so the status text sits at the row's right edge.
        Spacer(Modifier.weight(1F))
        // The remaining count is only appended when ready and above zero.
        Text(
            if (ready && remainingToday > 0) "$text · 剩余 $remainingToday 次" else text,
            color = if (ready) LobbyRed else Color(0xFF6B5A49),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
