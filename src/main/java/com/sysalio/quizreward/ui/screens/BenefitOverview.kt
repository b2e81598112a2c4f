/*
 * Draws a benefits screen from a QuizAppState: a point balance with a withdraw button, a daily
 * sign-in panel with a seven-day strip, and a lucky-wheel card. Vertical gaps and most art sizes
 * are fractions of the measured width, so the text stays aligned with the panel images at any
 * screen width. The envelope and the current day's cell both call state.signIn, and one canSign
 * flag gates them both. The withdraw and wheel actions come in as callbacks, and a null wheel
 * callback turns off both wheel tap targets.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState

@Composable
fun BenefitOverview(state: QuizAppState, onWithdraw: () -> Unit, onWheel: (() -> Unit)?) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is the base for every fraction-sized spacer and image below. For example, at
        // 360dp the first spacer is 360 × 0.155 ≈ 55.8dp.
        val w = maxWidth
        val profile = state.profile
        // A negative day count is clamped to zero, so the week strip never starts below day 1.
        val signedDays = profile.signDays.coerceAtLeast(0)
        // Once the user has signed today, the current day is the count itself, raised to at least
        // 1. Otherwise it is the next day. For example, 3 signed days gives day 3 when signed
        // today and day 4 when not.
        val currentDay = if (profile.signedToday) signedDays.coerceAtLeast(1) else signedDays + 1
        // Start of the seven-day block that contains the current day
        val weekStart = ((currentDay - 1) / 7) * 7
        // Signing needs three things: no sign-in yet today, no request in flight, and a non-blank
        // user id.
        val canSign = !profile.signedToday && !state.signLoading && profile.userId.isNotBlank()
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Spacer(Modifier.height(w * 0.155f))
            Row(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("可提现积分  ${state.points()}", Modifier.weight(1f), color = ink, fontSize = 15.sp)
                BenefitAction("去提现", onWithdraw)
            }
            Spacer(Modifier.height(w * 0.150f))
            Box(Modifier.fillMaxWidth()) {
                PanelArt(R.drawable.ling_calendar, Modifier.matchParentSize())
                Column(Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(start = 6.dp, end = 4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("每日签到", color = ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                                Spacer(Modifier.width(6.dp))
                                Text(if (profile.signedToday) "今日已签到" else "今日未签到", color = red, fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(10.dp))
                            // When there is no wheel data, the hint falls back to 500, so the text
                            // still shows a number.
                            val threshold = state.wheel?.threshold ?: 500
                            Text("当日累计每领取${threshold}积分增加一次转盘机会", color = red, fontSize = 13.sp, lineHeight = 18.sp)
                            Text("已连续签到 $signedDays 天", color = Color.DarkGray, fontSize = 12.sp)
                        }
                        // The envelope box has a fixed width-based size. Its label checks the
                        // signed state first, then loading, and only then shows the default
                        // prompt.
                        Box(Modifier.size(w * 0.225f, w * 0.22f).clickable(enabled = canSign, onClick = state::signIn)) {
                            PanelArt(R.drawable.ling_envelope, Modifier.fillMaxWidth().fillMaxHeight(0.86f))
                            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(28.dp), contentAlignment = Alignment.Center) {
                                PanelArt(R.drawable.ling_red_button, Modifier.matchParentSize())
                                Text(if (profile.signedToday) "已签到" else if (state.signLoading) "签到中" else "立即签到", color = Color.White, fontSize = 13.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        // Example: 8 signed days and not signed today gives currentDay 9 and
                        // weekStart 7. That shows cells 8 to 14, with day 8 collected, day 9
                        // pending and tappable, and days 10 to 14 locked.
                        for (day in weekStart + 1..weekStart + 7) {
                            // The attended check compares against the signed count, not
                            // currentDay. So today's cell only turns to collected once the profile
                            // count includes it.
                            val attended = day <= signedDays
                            // Only the current day's cell is clickable, and only while canSign
                            // holds. Every other cell ignores taps.
                            Column(Modifier.weight(1f).clickable(enabled = canSign && day == currentDay, onClick = state::signIn), horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(Modifier.fillMaxWidth().aspectRatio(0.77f)) {
                                    PanelArt(if (attended) R.drawable.ling_collected else R.drawable.ling_day, Modifier.matchParentSize())
                                    Text(
                                        if (attended) "已签" else if (day == currentDay) "待签到" else "待解锁",
                                        Modifier.align(Alignment.TopCenter).padding(top = 3.dp).background(Color(0xFFFFF0C8), RoundedCornerShape(3.dp)).padding(horizontal = 2.dp),
                                        color = red, fontSize = 9.sp, lineHeight = 12.sp, maxLines = 1
                                    )
                                }
                                Text("第${day}天", color = if (day == currentDay) red else Color.DarkGray, fontSize = 11.sp, maxLines = 1)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // The minimum height keeps the card at least as tall as its scaled art while still
            // letting larger text grow it. The wheel callback is wrapped because clickable needs a
            // non-null function.
            Box(Modifier.fillMaxWidth().heightIn(min = w * 0.258f).clickable(enabled = onWheel != null, onClick = { onWheel?.invoke() })) {
                PanelArt(R.drawable.ling_wheel_card, Modifier.matchParentSize())
                // The 100dp end padding keeps the text column clear of the wheel image and button
                // on the right.
                Column(Modifier.align(Alignment.CenterStart).padding(start = 16.dp, end = 100.dp)) {
                    Text("幸运转盘", color = ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Spacer(Modifier.height(7.dp))
                    Text("转一转，领积分", color = red, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("查看今日抽奖机会", color = Color.DarkGray, fontSize = 12.sp)
                }
                PanelArt(R.drawable.ling_wheel, Modifier.align(Alignment.TopEnd).padding(end = 6.dp).size(w * 0.270f, w * 0.200f))
                // The inner button gets the same nullable callback, so it is disabled together
                // with the card.
                Box(Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 8.dp)) { BenefitAction("转一转", onWheel) }
            }
        }
    }
}

@Composable
private fun BenefitAction(label: String, onClick: (() -> Unit)?) {
    // The button has a fixed 94 by 32dp size. It is clickable only when onClick is non-null, and
    // the lambda wrapper turns the nullable callback into the non-null function clickable expects.
    Box(Modifier.size(94.dp, 32.dp).clickable(enabled = onClick != null, onClick = { onClick?.invoke() }), contentAlignment = Alignment.Center) {
        PanelArt(R.drawable.ling_red_button, Modifier.matchParentSize())
        Text(label, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * These two text colours are shared across the screen: ink for headings and body text, red for
 * accents and the current day.
 */
private val ink = Color(0xFF281810)
private val red = Color(0xFFD72F24)
