/*
 * Renders the sign-in and rewards page as a lazy list over a grey full-screen box. It reads
 * everything from a QuizAppState and sends taps back to it through signIn, claimSignMilestone,
 * makeup and watchMakeupAd. SignInScreen picks the top card: the benefit overview when onWithdraw
 * is given, otherwise SignInPrompt. It then adds the milestone card when milestones exist, and the
 * makeup card when a missed date remains and the makeup quota is not used up. The cards re-read
 * state.profile on each composition and keep only local UI flags of their own.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.SignMilestone
import com.sysalio.quizreward.ui.components.DialogMetric
import com.sysalio.quizreward.ui.components.GroupDialog

/**
 * Dark title colour used for the headings and reward text of all three cards.
 */
private val rewardInk = Color(0xFF50271E)

/**
 * Accent colour for the milestone expand toggle and the day labels on milestone tiles.
 */
private val rewardRed = Color(0xFFBD342B)

@Composable
fun SignInScreen(
    state: QuizAppState,
    onWithdraw: (() -> Unit)? = null,
    onWheel: (() -> Unit)? = null,
) {
    // The benefit background art is drawn only when onWithdraw is supplied, so the sign-in-only
    // variant keeps the plain grey fill.
    Box(Modifier.fillMaxSize().background(Color(0xFFF7F7F7)), contentAlignment = Alignment.TopStart) {
        if (onWithdraw != null) PanelArt(R.drawable.ling_benefit_bg, Modifier.matchParentSize())
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only onWithdraw decides which top card appears. onWheel is forwarded to
            // BenefitOverview and may still be null there, and passing onWheel without onWithdraw
            // changes nothing.
            if (onWithdraw != null) item { BenefitOverview(state, onWithdraw, onWheel) } else item { SignInPrompt(state) }
            if (state.profile.signMilestones.isNotEmpty()) item { StreakRewards(state) }
            // Both conditions must hold: with makeupLimit 2 and makeupUsed 2, the card stays
            // hidden even if missedDates is non-empty.
            if (state.profile.missedDates.isNotEmpty() && state.profile.makeupUsed < state.profile.makeupLimit) item { MakeupReward(state) }
        }
    }
}

/** The sign-in card of page 5: the streak and the sign button, without withdraw and wheel. */
@Composable
private fun SignInPrompt(state: QuizAppState) {
    val profile = state.profile
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        PanelArt(R.drawable.ling_calendar, Modifier.matchParentSize())
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("每日签到", color = rewardInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("已连续签到 ${profile.signDays} 天", color = Color(0xFF985F52), fontSize = 12.sp)
            }
            // A blank userId keeps the button disabled while its label still reads "立即签到", because
            // the label below does not check userId.
            val canSign = !profile.signedToday && !state.signLoading && profile.userId.isNotBlank()
            Box(Modifier.clickable(enabled = canSign, onClick = state::signIn), contentAlignment = Alignment.Center) {
                PanelArt(R.drawable.ling_red_button, Modifier.matchParentSize())
                // signedToday is checked before signLoading, so a finished sign-in shows "今日已签到"
                // even if the loading flag is still set.
                Text(
                    if (profile.signedToday) "今日已签到" else if (state.signLoading) "签到中…" else "立即签到",
                    Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun StreakRewards(state: QuizAppState) {
    val streak = state.profile.signDays
    // Sorting by days makes nextMilestone the lowest-day unclaimed milestone, whatever order the
    // profile lists them in.
    val sortedMilestones = state.profile.signMilestones.sortedBy { it.days }
    val nextMilestone = sortedMilestones.firstOrNull { !it.claimed }
    // rememberSaveable keeps the expanded choice across configuration changes and process
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Collapsed view shows three milestones starting just before the next unclaimed one.
    val nextIndex = sortedMilestones.indexOfFirst { !it.claimed }.coerceAtLeast(0)
    // The start index is clamped so the window holds three items when possible. With 7 milestones
    // and the next unclaimed at index 6, the start is 5 clamped to 4, showing indices 4 to 6. With
    // the next unclaimed at index 0, or with all claimed (nextIndex coerced to 0), the start is 0.
    // With 2 milestones the upper bound is 0 and both show.
    val defaultStart = (nextIndex - 1).coerceIn(0, (sortedMilestones.size - 3).coerceAtLeast(0))
    val visibleMilestones = if (expanded) sortedMilestones else sortedMilestones.drop(defaultStart).take(3)
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
        PanelArt(R.drawable.ling_calendar, Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("连续签到礼", Modifier.weight(1f), color = rewardInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The toggle appears only with more than three milestones, because otherwise the
                // collapsed window already shows them all.
                if (sortedMilestones.size > 3) Text(if (expanded) "收起 ⌃" else "全部奖励 ›", Modifier.clickable { expanded = !expanded }.padding(5.dp), color = rewardRed, fontSize = 12.sp)
            }
            Text(
                text = when {
                    nextMilestone == null -> "已领完全部阶段奖励"
                    // The claimable flag is checked first. Otherwise the remaining days are
                    // clamped at zero, so a streak past a milestone that is not marked claimable
                    // reads "再签 0 天".
                    nextMilestone.claimable -> "第${nextMilestone.days}天奖励可领取"
                    else -> "已连续签到 ${streak} 天，再签 ${(nextMilestone.days - streak).coerceAtLeast(0)} 天可达下一档"
                },
                color = Color(0xFF985F52),
                fontSize = 12.sp,
            )
            // Collapsed, this yields a single row. Expanded, the full sorted list is laid out in
            // rows of three.
            visibleMilestones.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { reward ->
                        val canClaim = reward.claimable && !reward.claimed
                        Column(
                            Modifier.weight(1f)
                                .background(Brush.verticalGradient(listOf(Color(if (canClaim) 0xFFFFD6AF else 0xFFFFF5EB), Color.White)), RoundedCornerShape(9.dp))
                                .border(1.dp, Color(if (canClaim) 0xFFFF7356 else 0xFFF6D5BF), RoundedCornerShape(9.dp))
                                .clickable(enabled = canClaim) { state.claimSignMilestone(reward.days) }
                                .padding(horizontal = 4.dp, vertical = 7.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("第${reward.days}天", color = rewardRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // The regex rewrites a number followed by optional spaces and "积分",
                            // for example "50 积分" becomes "50学习积分". It keeps the digits via $1 and
                            // drops the spaces.
                            Text(reward.rewardLabel.replace(Regex("""(\d+)\s*积分"""), "$1学习积分"), color = rewardInk, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
                            Text(when { reward.claimed -> "已领取"; canClaim -> "立即领取"; else -> "待解锁" }, Modifier.padding(top = 4.dp).background(Color(if (canClaim) 0xFFE94F42 else 0xFFF5E6DB), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 1.dp), color = if (canClaim) Color.White else Color(0xFF916859), fontSize = 10.sp)
                        }
                    }
                    // Spacers pad a short last row so every tile keeps one-third width. For
                    // example, 7 milestones expanded gives a last row of 1 tile plus 2 spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun MakeupReward(state: QuizAppState) {
    // Only the first missed date is offered. The caller's isNotEmpty check keeps first() from
    // throwing.
    val day = state.profile.missedDates.first()
    // Plain remember, so an open dialog closes if the composition is recreated.
    var showDialog by remember { mutableStateOf(false) }
    if (showDialog) {
        // makeupCards is re-read when the dialog composes and when confirm is tapped. With at
        // least one card the dialog spends it on this day; with none, it starts the ad flow
        // instead.
        GroupDialog(
            title = "补回这一天",
            confirm = if (state.profile.makeupCards > 0) "确认补签" else "看视频领补签卡",
            onConfirm = {
                showDialog = false
                if (state.profile.makeupCards > 0) state.makeup(day) else state.watchMakeupAd()
            },
            onDismiss = { showDialog = false },
            cancel = "取消",
        ) {
            DialogMetric("补签日期", day)
            Text(
                text = if (state.profile.makeupCards > 0) "使用 1 张补签卡，补回当天的签到记录。" else "完整观看视频可积累补签卡进度，获得卡后可回来补签。",
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
        PanelArt(R.drawable.ling_wheel_card, Modifier.matchParentSize())
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("本月补签", color = rewardInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("可补签 $day", color = Color(0xFF865E52), fontSize = 12.sp)
            }
            // Taps are ignored while an ad is loading, whether or not cards are held. A tap only
            // opens the dialog, which makes the card-or-ad choice.
            Box(Modifier.clickable(enabled = !state.adLoading) { showDialog = true }, contentAlignment = Alignment.Center) {
                PanelArt(R.drawable.ling_red_button, Modifier.matchParentSize())
                // The card check comes first, so "广告加载中" appears only when the user holds no
                // cards.
                Text(if (state.profile.makeupCards > 0) "使用补签卡" else if (state.adLoading) "广告加载中" else "看广告领卡", Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
