/*
 * Renders the account center screen in Compose: on entering composition it asks the shared
 * QuizAppState to refresh, then reads its profile and ad tasks once per composition and turns them
 * into display strings and flags. It passes these down to stateless helper composables: a profile
 * header, a wallet panel, an invite banner and four rows of service entries. Every tap is
 * forwarded to a navigation callback supplied by the caller, except copying the invite code, which
 * goes to the clipboard helper. Text sizes are rendered under a capped font scale so the fixed dp
 * layout keeps its shape at large system font settings.
 */
package com.sysalio.quizreward.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.ui.components.RemoteAvatar

/**
 * Ink, accent and divider colors shared by the header, service rows and wallet helpers, so
 * changing one changes every place that uses it.
 */
private val MineInk = Color(0xFF231515)
private val MineAccent = Color(0xFFAD3A22)
private val MineDivider = Color(0xFFF2EDEB)

/**
 * Holds no state of its own: all data comes from state, and all navigation goes out through the
 * lambdas, so the caller decides what each entry opens.
 */
@Composable
fun MyCenterScreen(
    state: QuizAppState,
    onWallet: () -> Unit,
    onInvite: () -> Unit,
    onFriends: () -> Unit,
    onRecords: () -> Unit,
    onClassroom: () -> Unit,
    onCustomerService: () -> Unit,
    onSign: () -> Unit,
    onFeedback: () -> Unit,
    onAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    onSettings: () -> Unit,
    onProfile: () -> Unit,
) {
    val context = LocalContext.current
    // 进入页面时刷新一次数据。
    LaunchedEffect(Unit) {
        state.refresh()
    }
    val profile = state.profile
    // Counts claims across every ad task, e.g. tasks with usedToday 2 and 3 give 5; an empty task
    // list gives 0.
    val claimedToday = state.adTasks.sumOf { it.usedToday }
    val baseDensity = LocalDensity.current
    // Keeps the device pixel density but limits fontScale to 1.15, so a system scale of 1.3
    // renders as 1.15 while 1.0 stays 1.0; only sp text is affected, dp sizes are unchanged.
    val readableDensity = Density(
        baseDensity.density,
        baseDensity.fontScale.coerceAtMost(1.15f),
    )
    // Every helper below reads this density, so all their sp font sizes obey the cap.
    CompositionLocalProvider(LocalDensity provides readableDensity) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Spacing is written as multiples of this unit, so 4 * unit is simply 4.dp; the wallet
            // panel's offsets use the same unit.
            val unit = 1.dp

            // safeDrawingPadding keeps the content clear of system bars and display cutouts.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
            ) {
                // 资料未加载时显示“--”。
                val balance = profile?.let { state.money() } ?: "--"
                // Points show as a plain integer, with the same "--" placeholder as the balance
                // when no profile is loaded.
                val points = profile?.cashPoints?.toString() ?: "--"

                // weight(1f) gives this column the bounded remaining height of the outer column,
                // which verticalScroll needs in order to scroll inside it.
                Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp),
            ) {
                Spacer(Modifier.height(4 * unit))
                // A null profile ends up as an empty string, which MineProfile shows as a dash.
                MineProfile(
                    avatar = profile?.avatar.orEmpty(),
                    nickname = profile?.nickname.orEmpty(),
                    userId = profile?.userId.orEmpty(),
                    inviteCode = profile?.inviteCode.orEmpty(),
                    onProfile = onProfile,
                    onCopy = {
                        profile?.let { copyInviteCode(context, it.inviteCode) }
                    },
                )
                Spacer(Modifier.height(10 * unit))
                // signedToday is false both when the profile is missing and when it reports not
                // signed, because of the == true comparison.
                MineWallet(
                    unit = unit,
                    points = points,
                    balance = balance,
                    claimed = claimedToday,
                    signedToday = profile?.signedToday == true,
                    onWallet = onWallet,
                    onSign = onSign,
                )
                Spacer(Modifier.height(12 * unit))
                MineInviteBanner(onInvite)
                Spacer(Modifier.height(5 * unit))
                MenuSection(onFriends, onRecords, onClassroom, onCustomerService, onAgreement, onPrivacy, onFeedback, onSettings)
                Spacer(Modifier.height(20 * unit))
                }
            }
        }
    }
}

// Android 13 起系统会自行提示复制结果，只在更低版本弹出提示。
internal fun copyInviteCode(context: Context, inviteCode: String) {
    // The clip label passed to newPlainText is a description of the clip; the pasted content is
    // the invite code itself.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("邀请码", inviteCode))
    if (Build.VERSION.SDK_INT < 33) {
        Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Splits the header into a profile area that takes all the remaining width and opens the profile,
 * and an invite code chip at its natural width that copies the code.
 */
@Composable
internal fun MineProfile(
    avatar: String,
    nickname: String,
    userId: String,
    inviteCode: String,
    onProfile: () -> Unit,
    onCopy: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // clip comes before clickable so the ripple follows the rounded corners, and the vertical
        // padding comes after it so the padded area is also tappable.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onProfile)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            RemoteAvatar(avatar, nickname, 42.dp)
            Column(
                Modifier.padding(start = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // A blank nickname falls back to a default display name rather than leaving the
                // line empty.
                Text(
                    nickname.ifBlank { "福聚里用户" },
                    color = MineInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank userId, including the empty string produced for a missing profile, is
                // shown as a dash.
                Text("ID: ${userId.ifBlank { "—" }}", color = MineInk, fontSize = 12.sp, maxLines = 1)
            }
        }
        // With a blank code no click handler or copy label is attached and the copy hint below is
        // hidden, so an empty code can never be copied.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.56f))
                .then(
                    if (inviteCode.isBlank()) Modifier
                    else Modifier.clickable(
                        onClickLabel = "复制邀请码",
                        role = Role.Button,
                        onClick = onCopy,
                    ),
                )
                .heightIn(min = 46.dp)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column {
                Text("邀请码", color = Color(0xFF704841), fontSize = 10.sp)
                Text(
                    inviteCode.ifBlank { "—" },
                    color = MineInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (inviteCode.isNotBlank()) {
                Text(
                    "复制",
                    color = MineAccent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 9.dp),
                )
            }
        }
    }
}

/**
 * The outer box overlays a plaque on the panel: the panel starts 11 units down and the plaque is
 * 35 units tall, so 24 units of the plaque overlap the panel's top. The content starts 34 units
 * inside the panel, which is 45 from the top, so it clears the plaque's bottom edge at 35.
 */
@Composable
internal fun MineWallet(
    unit: Dp,
    points: String,
    balance: String,
    claimed: Int,
    signedToday: Boolean,
    onWallet: () -> Unit,
    onSign: () -> Unit,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // 面板下移，为顶部挂牌留出位置。
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 11 * unit),
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize draws the art at exactly the box size, and that size comes from the
            // column below, so the art stretches to fit the content rather than setting the size.
            PanelArt(R.drawable.ling_invite_panel, Modifier.matchParentSize())
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 14.dp,
                        top = 34 * unit,
                        end = 14.dp,
                        bottom = 12 * unit,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    PromotionMetric("当前积分", points, true, Modifier.weight(1f))
                    // A 1dp divider between the two weighted metrics, which split the rest of the
                    // row equally.
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(42.dp)
                            .background(Color.White.copy(alpha = 0.52f)),
                    )
                    PromotionMetric("可提现余额（元）", balance, true, Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    PromotionMetric("红包领取次数", claimed.toString(), false, Modifier.weight(1f))
                    // Tapping always calls onSign, whether or not signedToday is set; only the
                    // label changes.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(24.dp))
                                .background(Color(0xFFAE3532).copy(alpha = 0.36f))
                                .clickable(
                                    role = Role.Button,
                                    onClick = onSign,
                                )
                                .heightIn(min = 48.dp)
                                .padding(horizontal = 13.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (signedToday) "今日已签到" else "每日签到",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(9.dp))
                // Height is the larger of 53 units and 48dp, so with a unit of 1dp it is 53dp; the
                // 48dp floor keeps the touch target usable.
                Box(
                    Modifier
                        .size(width = 184 * unit, height = (53 * unit).coerceAtLeast(48.dp))
                        .clip(RoundedCornerShape(32.dp))
                        .clickable(
                            role = Role.Button,
                            onClick = onWallet,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    PanelArt(R.drawable.ling_invite_button, Modifier.matchParentSize())
                    Text(
                        "立即提现",
                        color = Color(0xFF873304),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // 挂牌居中压在面板上沿。
        Box(
            Modifier.size(155 * unit, 35 * unit),
            contentAlignment = Alignment.Center,
        ) {
            // The plaque is sized in units to match the panel's offsets, so changing 35 here also
            // changes how it lines up with the panel's top padding.
            PanelArt(R.drawable.ling_invite_plaque, Modifier.matchParentSize())
            Text(
                "我的钱包",
                color = Color(0xFFAC4712),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Shows a fixed 76dp tappable banner; the art uses Crop to fill the box and cut off overflow, and
 * it has no content description because the text carries the meaning.
 */
@Composable
internal fun MineInviteBanner(onInvite: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onInvite),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.invite_banner_art),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 15.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "邀请好友  赚取收益",
                color = Color(0xFF233046),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The first padding adds space above the pill, and the second pads inside it, because
            // the clip and background are applied between the two.
            Text(
                "查看邀请  ›",
                color = Color(0xFF273E6A),
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.83f))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            )
        }
    }
}

/**
 * Draws the divider above the row, so consecutive rows are separated, the first row gets a top
 * line and the last row has none below it; the function has no container of its own, so both
 * children go into the caller's column.
 */
@Composable
internal fun MenuSection(
    onFriends: () -> Unit,
    onRecords: () -> Unit,
    onClassroom: () -> Unit,
    onCustomerService: () -> Unit,
    onAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    onFeedback: () -> Unit,
    onSettings: () -> Unit,
) {
    // The third argument is the tint flag: only the agreement and privacy icons are
    // drawn in their own colors, while every other icon is tinted with the accent.
    MineServiceRow(
        start = MineService("我的好友", R.drawable.mine_icon_friends, true, onFriends),
        end = MineService("收益记录", R.drawable.mine_icon_records, true, onRecords),
    )
    MineServiceRow(
        start = MineService("帮助中心", R.drawable.mine_icon_classroom, true, onClassroom),
        end = MineService("在线客服", R.drawable.mine_icon_service, true, onCustomerService),
    )
    MineServiceRow(
        start = MineService("用户协议", R.drawable.mine_icon_agreement, false, onAgreement),
        end = MineService("隐私政策", R.drawable.mine_icon_policy, false, onPrivacy),
    )
    MineServiceRow(
        start = MineService("意见反馈", R.drawable.mine_icon_feedback, true, onFeedback),
        end = MineService("设置中心", R.drawable.mine_icon_settings, true, onSettings),
    )
}

@Composable
internal fun MineServiceRow(start: MineService, end: MineService) {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 14.dp),
        color = MineDivider,
    )
    // Both items take weight 1f, so they share the width equally on either side of the 1dp
    // separator.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        MineServiceItem(start, Modifier.weight(1f))
        Box(Modifier.width(1.dp).height(22.dp).background(MineDivider))
        MineServiceItem(end, Modifier.weight(1f))
    }
}

/**
 * Applies the click to the caller's modifier, which already carries the weight, so the whole half
 * row is tappable; the 48dp minimum height keeps the touch target usable.
 */
@Composable
internal fun MineServiceItem(service: MineService, modifier: Modifier) {
    Row(
        modifier
            .clickable(role = Role.Button, onClick = service.action)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Icons are decorative and the label gives the meaning, so they carry no content
        // description.
        Image(
            painter = painterResource(service.icon),
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            colorFilter = if (service.tint) ColorFilter.tint(MineAccent) else null,
        )
        // The weighted label pushes the chevron to the row's right end; long labels are cut to one
        // line with an ellipsis instead of wrapping.
        Text(
            service.label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = MineInk,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("›", color = Color(0xFF8F7973), fontSize = 20.sp)
    }
}
