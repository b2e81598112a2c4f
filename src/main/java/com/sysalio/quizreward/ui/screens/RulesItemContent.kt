/*
 * Builds two kinds of lazy-list content for the rules screen: a collapsible question-and-answer
 * entry and a privacy and app-information section. Each collapsible entry reads and writes a
 * single shared int state holding the index of the expanded entry, so opening one entry closes
 * whichever was open before. The privacy section draws rows from values fixed when the object is
 * constructed. Its taps go to callbacks supplied by the caller, except the ad-install row, which
 * calls showAdInstallHelp with the given activity.
 */
package com.sysalio.quizreward.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ads.showAdInstallHelp
import com.sysalio.quizreward.ui.theme.BrandBorder
import com.sysalio.quizreward.ui.theme.BrandBronze
import com.sysalio.quizreward.ui.theme.BrandBronzeDark
import com.sysalio.quizreward.ui.theme.BrandMuted
import com.sysalio.quizreward.ui.theme.BrandSurface
import com.sysalio.quizreward.ui.theme.BrandText

/**
 * Holds the question/answer pairs and the shared state that records which entry is expanded, where
 * -1 means none; each call renders the entry at one index.
 */
private class RulesItemContent(
    private val rules: List<Pair<String, String>>,
    private val openIndexState: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // Index must lie within rules.indices, because an out-of-range index makes the list
            // lookup throw before anything is drawn.
            val (question, answer) = rules[index]
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = BrandSurface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            // Tapping the open item collapses it; tapping another one opens that one
                            .clickable(onClick = remember(index) {
                                { openIndexState.intValue = if (openIndexState.intValue == index) -1 else index }
                            })
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight lets the question take the leftover width, which pins the
                        // open/closed marker to the right edge.
                        Text(question, color = BrandText, fontWeight = FontWeight.Bold,
                            fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // Shows a minus sign while this entry is the expanded one and a plus
                        // otherwise, using the same comparison that decides whether the answer is
                        // shown.
                        Text(if (openIndexState.intValue == index) "\u2212" else "+",
                            color = BrandBronze, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    // Since the state holds one index, at most one answer is visible: with entry 2
                    // open, tapping 5 sets the value to 5 and entry 2 collapses, while tapping 2
                    // again sets it to -1 and closes all.
                    if (openIndexState.intValue == index) {
                        Text(answer, color = BrandMuted, fontSize = 13.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().background(Color(0xFFFBF7F1))
                                .padding(horizontal = 14.dp, vertical = 10.dp))
                    }
                }
            }
    }
}

/**
 * 【规则说明页面 ：App信息区域】
 *
 */
internal class RulesPrivacyItemContent(
    private val onOpenAgreement: () -> Unit,
    private val onOpenPrivacy: () -> Unit,
    private val onOpenChildrenPrivacy: () -> Unit,
    private val activity: Activity?,
    private val onCheckUpdate: () -> Unit,
    private val personalizedAdsEnabled: Boolean,
    private val onPersonalizedAdsChanged: (Boolean) -> Unit
) {

    /**
     * Stored as a composable lambda with a LazyItemScope receiver, which is the shape of a
     * lazy-list item block. It reads only constructor values, so a changed ad preference appears
     * only after a new instance is built with the new flag.
     */
    val invoke: @Composable() (LazyItemScope.() -> Unit) =
        @Composable {
            Text(
                text = "隐私与账号",
                color = BrandBronzeDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 5.dp, top = 16.dp, bottom = 5.dp)
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = BrandSurface)
            ) {
                // The three document rows pass their callbacks straight through, and opening the
                // linked pages is left to the caller.
                PrivacyActionRow(
                    title = "用户协议",
                    subtitle = "查看服务规则与双方权利义务",
                    onClick = onOpenAgreement
                )
                HorizontalDivider(color = BrandBorder)
                PrivacyActionRow(
                    title = "隐私政策",
                    subtitle = "查看个人信息处理及第三方SDK说明",
                    onClick = onOpenPrivacy
                )
                HorizontalDivider(color = BrandBorder)
                PrivacyActionRow(
                    title = "儿童隐私保护政策",
                    subtitle = "查看未满14周岁用户保护规则",
                    onClick = onOpenChildrenPrivacy
                )
                HorizontalDivider(color = BrandBorder)
                PrivacyActionRow(
                    title = "广告下载与安装说明",
                    subtitle = "仅按你的选择打开系统设置，不自动安装",
                    onClick = remember(activity) {
                        {
                            val currentActivity = activity
                            if (currentActivity != null) showAdInstallHelp(currentActivity)
                        }
                    }
                )
                HorizontalDivider(color = BrandBorder)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column takes the free width, which keeps the switch at the end
                    // of the row.
                    Column(Modifier.weight(1f)) {
                        Text("个性化广告推荐", color = BrandText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(
                            if (personalizedAdsEnabled) "已开启，可随时关闭" else "已关闭，广告数量不会因此增加",
                            color = BrandMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                    // Toggling only reports the requested value through the callback, and the
                    // switch keeps showing personalizedAdsEnabled until a caller supplies a new
                    // value.
                    Switch(checked = personalizedAdsEnabled, onCheckedChange = onPersonalizedAdsChanged)
                }
                HorizontalDivider(color = BrandBorder)
                // These info rows show fixed text and take no taps, unlike the action rows around
                // them.
                AppInfoRow("运营主体", "示例信息服务公司")
                HorizontalDivider(color = BrandBorder)
                AppInfoRow("APP备案号", "ICP备00000000号")
                HorizontalDivider(color = BrandBorder)
                // The version label is a literal in the title, and a tap only calls onCheckUpdate,
                // so any update check happens in the caller.
                PrivacyActionRow(
                    title = "当前版本 1.27.26",
                    subtitle = "点击检查是否有新版本",
                    onClick = onCheckUpdate
                )
            }
        }
}
