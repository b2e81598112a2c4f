package com.sysalio.quizreward.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.PacketAvailability
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.RedPacketMessage
import com.sysalio.quizreward.data.packetAvailability
import com.sysalio.quizreward.ui.components.CompactActionButton
import kotlinx.coroutines.delay

private val LobbyRed = Color(0xFFE54A3F)
private val LobbyRedDark = Color(0xFFC8322D)
private val LobbyGold = Color(0xFFFFD58A)
private val ChatBackground = Color(0xFFF5EEE5)

@Composable
fun RewardLobbyScreen(
    state: QuizAppState,
    onWithdraw: () -> Unit,
    onClassroom: () -> Unit,
    onLeader: () -> Unit
) {
    var selectedCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Held with plain remember, so it restarts from the current time after a configuration change.
    // The ticking effect below also resets it.
    var clock by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val savedCounter = rememberSaveable { mutableIntStateOf(0) }
    // Saveable so the growing chat stream does not fall back to two items after rotation. Going
    // from 2 to 80 takes 78 steps of 1.6 s, about 125 s.
    var visibleStreamItems by rememberSaveable { mutableIntStateOf(2) }
    val chatListState = rememberLazyListState()
    val configs = state.adTasks
    // Keyed on the configs object, so a refreshed task list gets a fresh baseline. Wait times are
    // then measured from the moment that list arrived, not from when the screen opened.
    val clockBaseline = remember(configs) { SystemClock.elapsedRealtime() }
    LaunchedEffect(Unit) {
        state.refresh(force = false)
    }
    // Keyed on configs so the loop restarts together with the new baseline. It writes the clock
    // before the first delay, so clock is never older than clockBaseline for the current list.
    LaunchedEffect(configs) {
        while (true) {
            clock = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    LaunchedEffect(Unit) {
        while (visibleStreamItems < 80) {
            delay(1_600)
            visibleStreamItems += 1
        }
    }
    // Follows the newest stream item as it appears. The initial two are left alone so the list
    // opens at the top. Index visibleStreamItems - 1 is the last stream row. The empty item and
    // the status row come after it and are not scrolled to.
    LaunchedEffect(visibleStreamItems) {
        if (visibleStreamItems > 2) {
            chatListState.animateScrollToItem(visibleStreamItems - 1)
        }
    }

    // Only the first task drives the countdown bar and the chat packets.
    val primary = configs.firstOrNull()
    val primaryRemaining = remainingWait(clockBaseline, clock, primary)
    // busy reflects an ad still loading, which keeps a second ad from starting on top of the
    // first.
    val primaryAvailability = packetAvailability(
        taskReady = primary != null,
        blocked = primary?.riskBlocked == true,
        remainingToday = primary?.remainingToday ?: 0,
        waitSeconds = primaryRemaining,
        busy = state.adLoading
    )

    // With no task loaded, the placeholder code matches no config. The dialog then finds config ==
    // null and shows the "暂未开放" title.
    val codes = listOf(primary?.taskCode ?: "task_1")

    Box(Modifier.fillMaxSize()) {
        Image(
            painterResource(R.drawable.reward_chat_background),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.14f))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("红包群(999+)", color = Color(0xFF171717), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "福聚里福利群",
                        color = Color(0xFF2C415D),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                Row(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFF514F57).copy(alpha = 0.88f))
                        .clickable(onClick = onWithdraw)
                        .padding(start = 9.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CoinMark()
                    Text(
                        "${state.points()} 积分",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                    Box(
                        Modifier
                            .size(33.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFFFFB84A), Color(0xFFFF7B2D))),
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("提", color = LobbyGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.16f))
                    .padding(horizontal = 18.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("📣", fontSize = 13.sp)
                // A blank announcement falls back to a fixed notice, so the marquee row is never
                // empty.
                val notice = state.profile.announcement.ifBlank { "红包任务每日限量，完成广告并通过服务器验证后到账。" }
                Text(
                    notice,
                    color = Color(0xFF233951),
                    fontSize = 11.sp,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f)
                        .basicMarquee(iterations = Int.MAX_VALUE)
                )
            }
            RedPacketCountdownBar(
                availability = primaryAvailability,
                remainingSeconds = primaryRemaining,
                remainingToday = primary?.remainingToday ?: 0
            )

            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The 70 dp end padding leaves a free strip on the right for the LobbyShortcuts
                // overlay drawn on top of this list.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = chatListState,
                    contentPadding = PaddingValues(start = 13.dp, top = 15.dp, end = 70.dp, bottom = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // With no server messages, a single greeting stands in, so the stream never
                    // renders from an empty list. A blank nickname falls back to a generic name.
                    val messages = state.profile.redPacketMessages.ifEmpty {
                        val name = state.profile.nickname.ifBlank { "新朋友" }
                        listOf(RedPacketMessage("星空不会遥远", "欢迎${name}加入红包群，今日红包已经准备好啦"))
                    }
                    // Keys are built from the index, so rows that already exist keep their
                    // identity while new ones are appended.
                    items(visibleStreamItems, key = { "stream_$it" }) { index ->
                        StreamItem(codes, configs, state, { selectedCode = it }, messages, clockBaseline, clock)
                    }
                    item {}
                    state.statusMessage?.let { msg ->
                        item { StatusItem(state, msg) }
                    }
                }
                // Declared after the list so it draws above the chat in the same Box.
                LobbyShortcuts(
                    state,
                    onClassroom,
                    onLeader,
                    Modifier.align(Alignment.TopEnd).padding(start = 0.dp, top = 6.dp, end = 4.dp, bottom = 0.dp)
                )
            }
        }
    }

    if (state.newcomerDialogVisible) {
        NewcomerRewardDialog(
            points = state.profile.newcomerReward.points,
            claimed = state.profile.newcomerReward.claimed,
            claiming = state.newcomerClaiming,
            onClaim = state::claimNewcomerReward,
            onDismiss = state::dismissNewcomerReward
        )
    }

    // selectedCode is saveable, so an open packet dialog survives rotation. Availability is
    // recomputed here for the selected task on every clock tick, rather than reusing the primary
    // task's result.
    selectedCode?.let { code ->
        val config = configs.firstOrNull { it.taskCode == code }
        val remaining = remainingWait(clockBaseline, clock, config)
        val availability = packetAvailability(
            taskReady = config != null,
            blocked = config?.riskBlocked == true,
            remainingToday = config?.remainingToday ?: 0,
            waitSeconds = remaining,
            busy = state.adLoading
        )
        Dialog(onDismissRequest = { selectedCode = null }) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.TopCenter) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFFFF3550), Color(0xFFFF3D24), Color(0xFFFFA069))
                            )
                        )
                        .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        if (config == null) "暂未开放" else "积分待揭晓",
                        color = Color.White,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        when (availability) {
                            // The conversion stated to users: 100 points is 1 yuan, so 250 points
                            // shows as 2.5 yuan.
                            PacketAvailability.READY -> "完整观看后，按本次广告实际收益发放积分，100积分可兑1元。"
                            PacketAvailability.WAITING -> "本项任务还需等待 $remaining 秒。"
                            PacketAvailability.EXHAUSTED -> "本项任务今日次数已经用完。"
                            // The server-supplied risk message is used only when it is non-blank.
                            // Otherwise a generic refusal is shown.
                            PacketAvailability.BLOCKED -> config?.riskMessage?.takeIf { it.isNotBlank() } ?: "当前任务暂不可参与。"
                            PacketAvailability.BUSY -> "上一条广告正在处理中，请稍候。"
                            PacketAvailability.UNAVAILABLE -> "该任务暂未开放。"
                        },
                        Modifier.padding(top = 9.dp),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp
                    )
                    // Enabled only in the READY state, so waiting, exhausted, blocked or busy
                    // tasks cannot start an ad from here.
                    CompactActionButton(
                        {
                            // The dialog is closed before the ad request starts. Otherwise it
                            // would stay on screen behind or over the ad flow.
                            selectedCode = null
                            state.watchCashRewardAd(code)
                        },
                        Modifier.fillMaxWidth().padding(top = 22.dp).height(56.dp),
                        availability == PacketAvailability.READY,
                        RoundedCornerShape(28.dp),
                        ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFE26D),
                            contentColor = Color(0xFF5F2600)
                        )
                    ) {
                        Text("拆开积分", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = { selectedCode = null }) {
                        Text("先看看群消息", color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
