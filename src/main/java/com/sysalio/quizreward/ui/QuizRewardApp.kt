package com.sysalio.quizreward.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.components.RedEnvelopeIllustration
import com.sysalio.quizreward.ui.theme.brandBronze
import com.sysalio.quizreward.ui.theme.brandCream
import com.sysalio.quizreward.ui.theme.brandMuted
import com.sysalio.quizreward.ui.theme.brandText

/*
 * Top bar: shows a back control when a handler is given, the current
 * tab title and subtitle, and a red envelope illustration.
 */
@Composable
private fun FuyunTopBar(selectedTab: Int, onBack: (() -> Unit)? = null) {
    // Titles and subtitles are parallel lists: entry i of each belongs to the same tab, so a new
    // tab needs an entry appended at the same index in both.
    val titles = listOf("红包群", "福利", "邀请好友", "个人中心", "我的收益", "每日签到", "帮助与规则", "设置", "意见反馈", "个人资料")
    val subtitles = listOf("完成任务 · 验证到账", "每日签到 · 收获点滴", "邀请好友，一起积累", "账户与常用服务", "每一份收获都有记录", "日积月累，学有所获", "参与规则，清楚了解", "账号与隐私设置", "告诉我们你的建议", "管理个人账号信息")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(brandCream)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a handler no space is reserved, so the title starts at the row padding.
            if (onBack != null) {
                // The 48dp box gives the small glyph a full touch target; clip precedes clickable
                // so the ripple follows the rounded corners.
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "‹", color = brandBronze, fontSize = 29.sp, fontWeight = FontWeight.Bold)
                }
            }
            // weight(1f) gives this column all width left after the back control and illustration,
            // so the illustration stays at the end and long titles wrap instead of pushing it out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // selectedTab must lie in 0..9; any other value throws IndexOutOfBoundsException
                // here during composition.
                Text(
                    text = titles[selectedTab],
                    color = brandText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = 1.sp,
                )
                Text(
                    text = subtitles[selectedTab],
                    modifier = Modifier.padding(top = 3.dp),
                    color = brandMuted,
                    fontSize = 11.sp,
                )
            }
            RedEnvelopeIllustration(Modifier.size(32.dp, 38.dp))
        }
    }
}
