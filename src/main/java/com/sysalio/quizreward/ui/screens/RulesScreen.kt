/*
 * Renders the rules and settings screen as one scrolling list: four question-and-answer rules in
 * an accordion that keeps at most one answer open, then rows for the agreement, privacy and
 * children's privacy documents, the app version, the update check, a personalized-ads switch,
 * account deletion and logout. Every action is passed in by the caller as a lambda, and the only
 * state held here is which rule is expanded. The ads switch shows the caller's boolean and reports
 * taps back, so the caller must update that value for the switch to move. PrivacyActionRow and
 * AppInfoRow are the shared row layouts.
 */
package com.sysalio.quizreward.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.theme.BrandBronze
import com.sysalio.quizreward.ui.theme.BrandCream
import com.sysalio.quizreward.ui.theme.BrandMuted
import com.sysalio.quizreward.ui.theme.BrandText

@Composable
fun RulesScreen(
    personalizedAdsEnabled: Boolean,
    onPersonalizedAdsChanged: (Boolean) -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenChildrenPrivacy: () -> Unit,
    onCheckUpdate: () -> Unit,
    onDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    // The safe cast gives null when the composition's context is not an Activity, and the version
    // text below then falls back to an empty string.
    val activity = LocalContext.current as? Activity
    // Index of the expanded rule, -1 when all are collapsed
    var openRuleIndex by remember { mutableIntStateOf(-1) }
    // This list is rebuilt on every recomposition, and its positions are what openRuleIndex
    // stores, so inserting or reordering rules changes which answer an expanded index points at.
    val rules = listOf(
        "红包积分如何计算？" to
            "红包群只有一个GroMore聚合红包，参与间隔以群内倒计时为准。完整观看并通过服务器回调验签后，按本次广告实际eCPM折算的单次预估收益值发放为积分。100积分=1元。",
        "eCPM就是单次广告收入吗？" to
            "不是。eCPM表示每千次展示的预估收益，服务器会先换算为单次预估收益值计算积分。点击、下载或安装都不会额外增加应用积分。",
        "提现需要什么条件？" to
            "提现继续使用原系统的微信授权、提现档位、时间间隔和审核规则，具体以提现页面及后台配置为准。",
        "异常操作如何处理？" to
            "脚本、改包、抓包、重复请求和批量账号等异常行为会进入服务器风控，不发放积分。",
    )

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandCream)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        items(rules.size) { index ->
            val (question, answer) = rules[index]
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                        // Tapping the open rule sets -1 and collapses it, and tapping any other
                        // rule replaces the index, so only one answer is ever visible: with rule 2
                        // open, tapping 2 gives -1 and tapping 0 gives 0.
                        openRuleIndex = if (openRuleIndex == index) -1 else index
                    }
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("◆", fontSize = 14.sp, color = BrandBronze)
                    Text(
                        question,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandText,
                    )
                    // Uses the same index comparison as the answer below, so the arrow always
                    // matches whether that answer is shown.
                    Text(if (openRuleIndex == index) "⌃" else "⌄", color = BrandBronze)
                }
                if (openRuleIndex == index) {
                    // The 40dp start padding indents the answer past the diamond marker and its
                    // gap, lining it up under the question text.
                    Text(
                        answer,
                        modifier = Modifier.padding(start = 40.dp, end = 14.dp, bottom = 14.dp),
                        fontSize = 13.sp,
                        color = BrandMuted,
                        lineHeight = 20.sp,
                    )
                }
            }
        }

        item {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                PrivacyActionRow("用户协议", "查看用户服务协议", onOpenAgreement)
                PrivacyActionRow("隐私政策", "查看个人信息处理规则", onOpenPrivacy)
                PrivacyActionRow("儿童隐私保护", "查看儿童个人信息保护规则", onOpenChildrenPrivacy)
                // getPackageInfo can throw when the package is not found, and versionName itself
                // may be null; runCatching turns a failure into null, and orEmpty turns both cases
                // into "". The lookup runs again whenever this item recomposes.
                val versionName = activity?.let {
                    runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
                }.orEmpty()
                AppInfoRow("当前版本", versionName)
                PrivacyActionRow("检查更新", "检查是否有新版本", onCheckUpdate)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "个性化广告",
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandText,
                    )
                    // The switch only shows personalizedAdsEnabled and passes the requested new
                    // value to the callback; it keeps no state of its own.
                    Switch(
                        checked = personalizedAdsEnabled,
                        onCheckedChange = onPersonalizedAdsChanged,
                    )
                }
            }
        }

        item {
            // A click calls onDeleteAccount directly, so any confirmation before deletion has to
            // happen in the caller.
            PrivacyActionRow("注销账号", "注销后账号数据将无法恢复", onDeleteAccount)
        }

        item {
            PrivacyActionRow("退出登录", "退出当前账号", onLogout)
        }
    }
}

@Composable
internal fun PrivacyActionRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row is the touch target, and heightIn
    // keeps that target at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = BrandText)
            Text(
                subtitle,
                modifier = Modifier.padding(top = 3.dp),
                fontSize = 12.sp,
                color = BrandMuted,
            )
        }
        Text("›", fontSize = 22.sp, color = BrandBronze)
    }
}

@Composable
internal fun AppInfoRow(
    title: String,
    value: String,
) {
    // The value takes the remaining width with end-aligned text, which pushes it to the right edge
    // after the title. The row has no click handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = BrandText)
        Text(
            value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            fontSize = 12.sp,
            color = BrandMuted,
            textAlign = TextAlign.End,
        )
    }
}
