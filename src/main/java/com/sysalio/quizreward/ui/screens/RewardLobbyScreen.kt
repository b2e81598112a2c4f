/*
 * Renders the red-packet lobby: a header with the points balance and a scrolling announcement, a
 * countdown bar for the first ad task, a chat-style feed that reveals one more row at a time, and
 * a dialog for opening a packet. RewardLobbyScreen reads its data from QuizAppState and acts
 * through calls on it: refresh, watchCashRewardAd, the newcomer-reward claim and dismiss, and
 * clearStatus. Wait times come from remainingWait, which adds the local realtime elapsed since the
 * task list last changed to each config's server time. taskAvailability then combines that wait,
 * the config and the shared ad-loading flag into a PacketAvailability, which drives the countdown
 * bar, every reward row and the dialog. Tapping a ready reward row stores its task code in
 * selectedCode, which opens the dialog; the dialog's button clears that code and then starts the
 * ad.
 */
package com.sysalio.quizreward.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.sysalio.idiomguide.ApiClient
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.PacketAvailability
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.RedPacketMessage
import com.sysalio.quizreward.data.packetAvailability
import com.sysalio.quizreward.ui.components.CompactActionButton
import com.sysalio.quizreward.ui.components.ReferenceRewardDialog
import com.sysalio.quizreward.ui.components.RemoteAvatar
import kotlinx.coroutines.delay

/**
 * Palette shared by the header coin, the countdown bar and the drawn packet icons below.
 */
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
    // Task code of the packet whose dialog is open, or null when no dialog shows. It is saveable,
    // so an open dialog survives recreation.
    var selectedCode by rememberSaveable { mutableStateOf<String?>(null) }
    // Local monotonic time in milliseconds, refreshed once a second by the ticker below. Each
    // refresh recomposes every countdown.
    var clock by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val savedCounter = rememberSaveable { mutableIntStateOf(0) }
    // Number of chat rows shown so far. It starts at two and is saveable, so the feed resumes from
    // the same length after recreation instead of replaying.
    var visibleStreamItems by rememberSaveable { mutableIntStateOf(2) }
    val chatListState = rememberLazyListState()
    val configs = state.adTasks
    // Moment the current configs were first seen. It is keyed on configs because each config's
    // serverTime was valid at that moment, so a new task list must restart the elapsed count from
    // zero.
    val clockBaseline = remember(configs) { SystemClock.elapsedRealtime() }
    // Asks the state to reload once when the screen first enters composition. The Unit key keeps
    // recompositions from repeating the request.
    LaunchedEffect(Unit) {
        state.refresh()
    }
    // One-second ticker. Keying it on configs cancels and restarts the loop whenever the task list
    // changes, so the clock is stamped at once against the new baseline.
    LaunchedEffect(configs) {
        while (true) {
            clock = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    // Reveals one more chat row every 1.6 s until there are 80. If the saved count is already 80
    // after recreation, the loop body never runs.
    LaunchedEffect(Unit) {
        while (visibleStreamItems < 80) {
            delay(1_600)
            visibleStreamItems += 1
        }
    }
    // Scrolls to the newest stream row whenever one is added. The initial two rows are skipped, so
    // the list does not animate on first display. The target is the last stream row, not a status
    // row after it.
    LaunchedEffect(visibleStreamItems) {
        if (visibleStreamItems > 2) {
            chatListState.animateScrollToItem(visibleStreamItems - 1)
        }
    }

    // Only the first task feeds the countdown bar and every reward row.
    val primary = configs.firstOrNull()
    val primaryRemaining = remainingWait(clockBaseline, clock, primary)
    val primaryAvailability = taskAvailability(primary, primaryRemaining, state.adLoading)

    // A one-element list, so in StreamItem codes[index / 3 % codes.size] always picks this code.
    // Without configs it falls back to "task_1", which then matches no config.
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
                // Rounded points pill. Tapping anywhere in it, including the coin and the round
                // badge, calls onWithdraw.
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
                // Falls back to a built-in notice when the profile's announcement is blank.
                val notice = state.profile.announcement.ifBlank { "红包任务每日限量，完成广告并通过服务器验证后到账。" }
                // softWrap = false with maxLines = 1 keeps the notice on one line, so basicMarquee
                // can scroll it. Int.MAX_VALUE iterations make the scroll repeat with no practical
                // end.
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
            // Shows the state of the primary task only. remainingToday defaults to 0 without a
            // config, which hides the remaining-count suffix.
            RedPacketCountdownBar(
                availability = primaryAvailability,
                waitSeconds = primaryRemaining,
                remainingToday = primary?.remainingToday ?: 0
            )

            // weight(1f) gives the chat area all height the header rows leave, and LobbyShortcuts
            // overlays its top-end corner.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = chatListState,
                    contentPadding = PaddingValues(start = 13.dp, top = 15.dp, end = 70.dp, bottom = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // An empty message list is replaced by one welcome message, so messages.size
                    // is at least 1 and the modulo in StreamItem never divides by zero.
                    val messages = state.profile.redPacketMessages.ifEmpty {
                        val name = state.profile.nickname.ifBlank { "新朋友" }
                        listOf(RedPacketMessage("星空不会遥远", "欢迎${name}加入红包群，今日红包已经准备好啦"))
                    }
                    // Rows are only ever appended, so index-based keys stay stable and existing
                    // rows keep their state while the feed grows.
                    items(visibleStreamItems, key = { "stream_$it" }) { index ->
                        StreamItem(index, codes, configs, state, { selectedCode = it }, messages, clockBaseline, clock)
                    }
                    item {}
                    // The status line, if any, sits after all stream rows. Tapping it clears the
                    // message through StatusItem.
                    state.statusMessage?.let { msg ->
                        item { StatusItem(state, msg) }
                    }
                }
                LobbyShortcuts(
                    state,
                    onClassroom,
                    onLeader,
                    Modifier.align(Alignment.TopEnd).padding(start = 0.dp, top = 6.dp, end = 4.dp, bottom = 0.dp)
                )
            }
        }
    }

    // Shown while the state asks for it. claim and dismiss are passed as method references, so the
    // state itself decides when the flag drops.
    if (state.newcomerDialogVisible) {
        NewcomerRewardDialog(
            points = state.profile.newcomerReward.points,
            claimed = state.profile.newcomerReward.claimed,
            claiming = state.newcomerClaiming,
            onClaim = state::claimNewcomerReward,
            onDismiss = state::dismissNewcomerReward
        )
    }

    // The config is looked up again by code, because configs may have changed since the tap. If no
    // config matches, the title reads as not yet open.
    selectedCode?.let { code ->
        val config = configs.firstOrNull { it.taskCode == code }
        // The dialog uses the same baseline and ticking clock as the feed, so its wait text counts
        // down live while open.
        val remaining = remainingWait(clockBaseline, clock, config)
        val availability = taskAvailability(config, remaining, state.adLoading)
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
                            PacketAvailability.READY -> "完整观看后，按本次广告实际收益发放积分，100积分可兑1元。"
                            PacketAvailability.WAITING -> "本项任务还需等待 $remaining 秒。"
                            PacketAvailability.EXHAUSTED -> "本项任务今日次数已经用完。"
                            // A non-blank risk message from the server takes priority over the
                            // generic blocked text.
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
                    // The button is enabled only while READY. Its click clears selectedCode first,
                    // which closes the dialog, then starts the ad with the code captured when the
                    // dialog opened.
                    CompactActionButton(
                        {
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
                    // Closes the dialog without starting anything.
                    TextButton(onClick = { selectedCode = null }) {
                        Text("先看看群消息", color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Plain get/set helpers, each reading or writing one property of the Compose state holder passed
 * in. A write notifies any composition that read that holder.
 */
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
    elapsed: Long,
    config: ApiClient.PlatformConfig?
): Long {
    // Without a config there is nothing to wait for, so the wait is 0.
    if (config == null) return 0L
    // Elapsed milliseconds are turned into whole seconds by integer division and added to
    // serverTime, which is therefore in seconds. A clock earlier than the baseline is clamped so
    // time never runs backwards. Example: observedAt 5 000, elapsed 12 500 → 7 500 ms → 7 s;
    // serverTime 1 000 gives serverNow 1 007.
    val serverNow = config.serverTime + (elapsed - observedAt).coerceAtLeast(0L) / 1_000L
    // Continuing the example, nextAvailableTime 1 030 leaves 23 s. Once serverNow passes the next
    // available time, the result stays at 0 instead of going negative.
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
    // The claiming flag wins the button label and disables the button, so a claim cannot be sent
    // twice. Once claimed, the primary action only dismisses.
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
    // Label for the bar's right side, one branch per availability value.
    val text = when (availability) {
        PacketAvailability.READY -> "红包已就绪"
        // Formats the wait as m:ss, e.g. 125 s → "2:05". Minutes are not wrapped into hours, so 3
        // 725 s shows "62:05".
        PacketAvailability.WAITING -> "下个红包 ${waitSeconds / 60}:${(waitSeconds % 60).toString().padStart(2, '0')}"
        PacketAvailability.BUSY -> "红包正在结算…"
        PacketAvailability.EXHAUSTED -> "今日红包已领完"
        PacketAvailability.BLOCKED -> "红包暂不可领取"
        PacketAvailability.UNAVAILABLE -> "红包任务准备中"
    }
    // READY switches the bar to a warmer, more opaque background and red text.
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
        Spacer(Modifier.weight(1F))
        // The remaining count is appended only when ready and above zero, e.g. "红包已就绪 · 剩余 3 次".
        Text(
            if (ready && remainingToday > 0) "$text · 剩余 $remainingToday 次" else text,
            color = if (ready) LobbyRed else Color(0xFF6B5A49),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Chat row: avatar, sender name and a red-packet envelope whose label reflects the packet's availability.
// The envelope is only clickable while the packet is ready.
/** The packet state of a task: no config reads as unconfigured, so it counts as unavailable. */
private fun taskAvailability(config: ApiClient.PlatformConfig?, waitSeconds: Long, anyAdLoading: Boolean) =
    packetAvailability(
        configured = config != null,
        blocked = config?.riskBlocked == true,
        remaining = config?.remainingToday ?: 0,
        waitSeconds = waitSeconds,
        anyAdLoading = anyAdLoading
    )

/**
 * Row [index] of the chat stream: a red packet of the first task every third row, between a
 * member's message and a system or invite notice.
 */
@Composable
private fun StreamItem(
    index: Int,
    codes: List<String>,
    configs: List<ApiClient.PlatformConfig>,
    state: QuizAppState,
    onSelect: (String) -> Unit,
    messages: List<RedPacketMessage>,
    clockBaseline: Long,
    clock: Long,
) {
    // Each message serves a block of three rows. Rows 0–2 use messages[0], rows 3–5 use messages[1
    // % size], and so on, wrapping with modulo.
    val message = messages[index / 3 % messages.size]
    // Row pattern by index mod 6: 1 and 4 are a member bubble, 2 is a system greeting, 5 is an
    // invite, and 0 and 3 are a reward packet. The index % 6 == 2 check must come before index % 3
    // == 2, or row 2 would become an invite.
    when {
        index % 3 == 1 -> FixedChatBubble(message)
        index % 6 == 2 -> SystemChatBubble(message.nickname)
        index % 3 == 2 -> InviteChatBubble()
        else -> {
            val code = codes[index / 3 % codes.size]
            val config = configs.firstOrNull { it.taskCode == code }
            val wait = remainingWait(clockBaseline, clock, config)
            // index % 4 keeps the avatar index within the four built-in avatars. loadingThis is
            // true only when the ad currently loading belongs to this row's code, so BUSY rows can
            // tell their own processing apart from another task's.
            RewardChatRow(message.nickname, index % 4, config, taskAvailability(config, wait, state.adLoading), wait, state.adLoadingTaskCode == code) {
                onSelect(code)
            }
        }
    }
}

/** The last chat row: the current status message, closed by a tap. */
@Composable
private fun StatusItem(state: QuizAppState, msg: String) {
    // Tapping anywhere on the status text calls clearStatus on the state.
    Text(
        msg,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xCCFFFFFF))
            .clickable(onClick = state::clearStatus)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color(0xFF7A4A3A),
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}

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
        Column(Modifier.padding(start = 9.dp).weight(1f), horizontalAlignment = Alignment.Start) {
            Text(sender, color = Color(0xFF18263B), fontSize = 14.sp)
            Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // The envelope is clickable only when READY, so a tap can never open the dialog
                // for a waiting, busy or exhausted packet.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .height(126.dp)
                        .clickable(enabled = availability == PacketAvailability.READY, onClick = onClick),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(R.drawable.reward_envelope_gold),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    // Caption at the bottom of the envelope, one branch per availability. The wait
                    // uses the same m:ss format as the countdown bar.
                    val bottom = when (availability) {
                        PacketAvailability.READY -> "送上红包，愿您好运滚滚"
                        PacketAvailability.WAITING -> "${waitSeconds / 60}:${(waitSeconds % 60).toString().padStart(2, '0')} 后可领取"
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
                    // Exhausted packets get an extra translucent badge at the top of the envelope.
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

// Avatar composable used in the chat area: draws a gradient circle with an icon.

@Composable
private fun ChatAvatar(index: Int) {
    // Icons and colors are parallel lists indexed by the same value, so index must be 0–3 or the
    // lookup throws.
    val icons = listOf(
        R.drawable.icon_reward,
        R.drawable.icon_gift,
        R.drawable.icon_answer_card,
        R.drawable.icon_sign
    )
    val colors = listOf(
        Color(0xFF7657D7),
        Color(0xFFF29B45),
        Color(0xFF3C89C9),
        Color(0xFFE05769)
    )

    // Gradient from the chosen color to a 55% alpha copy of it, clipped to a 48 dp circle.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        colors[index],
                        colors[index].copy(alpha = 0.55f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(icons[index]),
            contentDescription = null,
            modifier = Modifier.size(31.dp)
        )
    }
}

// System chat bubble that greets a newly joined member in the red-packet lobby.
@Composable
private fun SystemChatBubble(nickname: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // System greetings always use the first avatar and a fixed sender name. Only the greeted
        // nickname varies.
        ChatAvatar(0)
        Column(
            Modifier
                .padding(start = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "星空不会遥远",
                color = Color(0xFF18263B),
                fontSize = 14.sp,
            )
            Box(Modifier.padding(top = 5.dp).clip(RoundedCornerShape(7.dp)).background(Color.White).padding(horizontal = 13.dp, vertical = 10.dp)) {
                Text(
                    "欢迎 $nickname 加入红包群，今日红包已经准备好啦",
                    color = Color(0xFF222222),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// Chat bubble that shows a red packet message with the sender's avatar,
// nickname and content.
@Composable
fun FixedChatBubble(message: RedPacketMessage) {
    // Sender name and content come from the message. The avatar is loaded remotely only when the
    // message supplies one.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Without an avatar URL, fall back to the first built-in avatar
        if (message.avatar.isBlank()) {
            ChatAvatar(0)
        } else {
            RemoteAvatar(message.avatar, message.nickname, 48.dp)
        }
        Column(
            modifier = Modifier.padding(start = 9.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(message.nickname, color = Color(0xFF18263B), fontSize = 14.sp)
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(message.content, color = Color(0xFF222222), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

// Invite chat bubble: an avatar beside a name label and an invitation text box.
@Composable
private fun InviteChatBubble() {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The invite row always uses the second avatar and fixed text. It takes no message data.
        ChatAvatar(index = 1)
        Column(
            modifier = Modifier
                .padding(start = 9.dp)
                .weight(weight = 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "吉娃娃大厨", color = Color(0xFF18263B), fontSize = 14.sp)
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
            ) {
                Text(
                    text = "邀请好友，得更多学习积分，好友完成任务你也有奖励哦",
                    color = Color(0xFF222222),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

// Small drawn packet and coin marks used in the reward lobby.

@Composable
private fun CoinMark() {
    // Gold disc with a lighter 2 dp ring, used as the coin before the points balance in the
    // header.
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(LobbyGold, CircleShape)
            .border(2.dp, Color(0xFFFFECB8), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text("积", color = LobbyRedDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SmallPacketIcon(opened: Boolean) {
    // Envelope drawn in a 40×47 dp canvas. A pale full-size body sits under a darker flap inset 2
    // dp and reaching 55% of the height, with a seal on the flap's lower edge.
    Canvas(modifier = Modifier.size(40.dp, 47.dp)) {
        drawRoundRect(
            color = Color(0xFFFFE5A8),
            size = size,
            cornerRadius = CornerRadius(7.dp.toPx())
        )
        drawRoundRect(
            color = Color(0xFFFFC869),
            topLeft = androidx.compose.ui.geometry.Offset(2.dp.toPx(), 2.dp.toPx()),
            size = Size(size.width - 4.dp.toPx(), size.height * 0.55f),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
        // The seal is two concentric circles. An 8 dp outer circle, red when closed and tan when
        // opened, shows as a 3 dp ring around the 5 dp gold center.
        drawCircle(
            color = if (opened) Color(0xFFD9A34A) else LobbyRed,
            radius = 8.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height * 0.55f)
        )
        drawCircle(
            color = LobbyGold,
            radius = 5.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height * 0.55f)
        )
    }
}

@Composable
private fun LargePacketIcon() {
    // The closed small envelope centered in an 88 dp dark-red disc.
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(LobbyRedDark, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        SmallPacketIcon(opened = false)
    }
}
