/*
 * Builds a promotion screen: it reads the session token, asks ApiClient for promotion-center
 * figures and shows them on a width-scaled artwork panel, followed by three white cards of
 * tappable rows. TeamScreen keeps the fetched center, an error message and a reload counter in
 * Compose state, and a LaunchedEffect refills them whenever the token or the counter changes.
 * Counts fall back to the profile in QuizAppState while no center has arrived, and money falls
 * back to a dash. PanelArt draws the stretched artwork, and PromotionMetric draws each label and
 * value pair on the panel.
 */
package com.sysalio.quizreward.ui.screens

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.PromotionActivity
import com.sysalio.idiomguide.PromotionPosterActivity
import com.sysalio.idiomguide.SessionManager
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.ui.components.RemoteAvatar
import java.util.Locale

/**
 * Uses ContentScale.FillBounds, so the drawable is stretched to the exact size of the modifier and
 * its aspect ratio is not kept.
 */
@Composable
fun PanelArt(@DrawableRes id: Int, modifier: Modifier, description: String? = null) {
    Image(painterResource(id), description, modifier, contentScale = ContentScale.FillBounds)
}

@Composable
fun TeamScreen(state: QuizAppState, onPromotionCenter: () -> Unit, onProfile: () -> Unit) {
    val context = LocalContext.current
    // The token is read only when the composable first enters composition or the context changes,
    // not on every recomposition.
    val token = remember(context) { SessionManager(context).getToken() }
    // Keyed on the token, so a new token drops the old center and the screen shows fallbacks until
    // the new fetch succeeds.
    var center by remember(token) { mutableStateOf<ApiClient.PromotionCenter?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this value only restarts the effect below; the number itself is never shown.
    var reloadKey by remember { mutableStateOf(0) }

    // Runs again whenever token or reloadKey changes. The error is cleared before each request,
    // but the previous center is kept, so a retry shows old figures until onSuccess replaces them.
    LaunchedEffect(token, reloadKey) {
        state.refresh()
        error = null
        ApiClient.getPromotionCenter(token, object : ApiClient.Callback<ApiClient.PromotionCenter> {
            override fun onSuccess(result: ApiClient.PromotionCenter) { center = result }
            override fun onError(message: String) { error = message }
        })
    }

    // Prefers the server count. Without a center it uses the profile count, but only if a userId
    // is present. For example, with center null and userId "", the value is null and the screen
    // shows "—".
    val invited = center?.totalInvited ?: if (state.profile.userId.isBlank()) null else state.profile.totalInvited
    val effectiveInvited = center?.effectiveInvited ?: if (state.profile.userId.isBlank()) null else state.profile.effectiveInvited
    // Formats to two decimals with the China locale, so 12.5 becomes "12.50" and null becomes "—".
    fun amount(value: Double?) = value?.let { String.format(Locale.CHINA, "%.2f", it) } ?: "—"

    // Every row except "我的推广" goes through here, passing one of wallet, commissions, invitees or
    // withdraw as the promotion_section extra. "我的推广" calls onPromotionCenter instead.
    fun openSection(section: String) {
        context.startActivity(Intent(context, PromotionActivity::class.java).putExtra("promotion_section", section))
    }
    // Each inner list becomes one rounded card. The arguments follow the order used when the rows
    // are drawn: icon, title, detail, accent, then the click action. An accent value of true draws
    // the detail in red.
    val lists = listOf(
        listOf(
            PromotionRow(R.drawable.ling_wallet, "推广钱包", "去提现", true) { openSection("wallet") },
            PromotionRow(R.drawable.ling_promotion, "我的推广", "${invited?.toString() ?: "—"}人", false, onPromotionCenter),
        ),
        listOf(
            PromotionRow(R.drawable.ling_commission, "我的收益", "待结算：¥${amount(center?.pendingCommission)}", true) { openSection("commissions") },
            PromotionRow(R.drawable.ling_team, "我的团队", "${effectiveInvited?.toString() ?: "—"}人有效", false) { openSection("invitees") },
        ),
        listOf(
            PromotionRow(R.drawable.ling_payout, "推广提现", "已提现：¥${amount(center?.withdrawnCommission)}", true) { openSection("withdraw") },
        ),
    )
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Layout is designed for a 360dp-wide screen and scaled to the actual width.
        val scale = maxWidth.value / 360f
        PanelArt(R.drawable.ling_invite_bg, Modifier.matchParentSize())
        // Later sizes are multiplied by scale. For example, on a 411dp-wide screen scale is about
        // 1.14, so this padding is about 8dp. Font sizes and plain dp paddings are not scaled.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = (7 * scale).dp)) {
            Row(Modifier.heightIn(min = (70 * scale).dp).clickable(onClick = onProfile).padding(start = (6 * scale).dp), verticalAlignment = Alignment.CenterVertically) {
                RemoteAvatar(state.profile.avatar, state.profile.nickname, (38 * scale).dp)
                Column(Modifier.padding(start = 6.dp)) {
                    Text(state.profile.nickname, color = Color(0xFF231515), fontSize = 15.sp, lineHeight = 19.sp)
                    Text("ID: ${state.profile.userId.ifBlank { "—" }}", fontSize = 11.sp, lineHeight = 14.sp)
                }
            }
            // The plaque is the later child of this Box, so it is drawn over the top edge of the
            // panel. The 11*scale top padding and the 37*scale spacer below leave room for that
            // overlap.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.fillMaxWidth().padding(top = (11 * scale).dp)) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        PanelArt(R.drawable.ling_invite_panel, Modifier.matchParentSize())
                        Column(Modifier.fillMaxWidth().padding(horizontal = (9 * scale).dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Spacer(Modifier.height((37 * scale).dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                PromotionMetric("总人数", invited?.toString() ?: "—", true, Modifier.weight(1f))
                                // A 1dp-wide translucent white bar separates the two large
                                // metrics.
                                Spacer(Modifier.width(1.dp).height((44 * scale).dp).background(Color.White.copy(.55f)))
                                PromotionMetric("可提现收益", amount(center?.availableCommission), true, Modifier.weight(1f))
                            }
                            Spacer(Modifier.height((14 * scale).dp))
                            Row(verticalAlignment = Alignment.Top) {
                                // Only "有效好友" has a profile fallback. The other three stay "—"
                                // until a center arrives. For "待结算", a null center and a null
                                // pendingCommission both end as "—".
                                listOf("本月新增" to center?.monthNew?.toString(), "有效好友" to effectiveInvited?.toString(), "好友广告" to center?.totalAds?.toString(), "待结算" to center?.let { amount(it.pendingCommission) }).forEach { (label, value) -> PromotionMetric(label, value ?: "—", false, Modifier.weight(1f)) }
                            }
                            Spacer(Modifier.height((25 * scale).dp))
                            // The invite button opens PromotionPosterActivity. The label art is
                            // drawn centred on top of the stretched button art.
                            Box(Modifier.size((187 * scale).dp, (59 * scale).dp).clickable { context.startActivity(Intent(context, PromotionPosterActivity::class.java)) }, contentAlignment = Alignment.Center) {
                                PanelArt(R.drawable.ling_invite_button, Modifier.matchParentSize())
                                PanelArt(R.drawable.ling_invite_label, Modifier.size((99 * scale).dp, (27 * scale).dp), "立即邀请")
                            }
                            Spacer(Modifier.height((13 * scale).dp))
                        }
                    }
                }
                Box(Modifier.size((160 * scale).dp, (37 * scale).dp), contentAlignment = Alignment.Center) {
                    PanelArt(R.drawable.ling_invite_plaque, Modifier.matchParentSize())
                    Text("我的推广", color = Color(0xFFAC4712), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            lists.forEach { rows ->
                Spacer(Modifier.height(6.dp))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(Color.White)) {
                    rows.forEachIndexed { index, row ->
                        if (index > 0) HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = Color(0xFFF1F1F1))
                        // clickable comes before heightIn and padding, so the whole row, padding
                        // included, responds to taps.
                        Row(Modifier.fillMaxWidth().clickable(onClick = row.open).heightIn(min = 46.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(row.icon), null, Modifier.size(16.dp))
                            Text(row.title, Modifier.weight(1f).padding(start = 10.dp), color = Color(0xFF222222), fontSize = 14.sp)
                            Text(row.detail, color = if (row.accent) Color(0xFFFF443A) else Color.DarkGray, fontSize = 12.sp)
                            Text(" ›", color = Color.LightGray, fontSize = 19.sp)
                        }
                    }
                }
            }
            // Tapping the error increments reloadKey, which reruns the effect: refresh, clear the
            // error, then fetch again.
            error?.let { Text("$it · 点击重试", Modifier.clickable { reloadKey++ }.padding(12.dp), fontSize = 13.sp) }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The large flag picks the bigger font sizes used for the two headline figures. Values are limited
 * to one line with an ellipsis, so long amounts are cut off in the weighted column.
 */
@Composable
fun PromotionMetric(label: String, value: String, large: Boolean, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color.White, fontSize = if (large) 14.sp else 11.sp, lineHeight = if (large) 20.sp else 16.sp)
        Text(value, color = Color.White, fontSize = if (large) 29.sp else 20.sp, lineHeight = if (large) 37.sp else 27.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
