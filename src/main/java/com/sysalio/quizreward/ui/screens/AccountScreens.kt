/*
 * Builds the account area's Compose screens (profile editing, feedback and settings) on one page
 * frame with a gradient header, a back chevron, an optional top-right action and a scrolling body.
 * Each screen reads profile data and busy flags from QuizAppState. Validated edits, avatar uploads
 * and feedback go back through QuizAppState's methods, while navigation goes through the caller's
 * callbacks. Text input lives in saveable local state and is checked before anything is sent.
 * Cache clearing in settings runs in a coroutine guarded by a MutableState flag that the launched
 * block resets, and clearAccountMediaCache deletes downloaded video media first and then poster
 * files on the IO dispatcher.
 */
package com.sysalio.quizreward.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ads.showAdInstallHelp
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.ui.components.RemoteAvatar
import com.sysalio.quizreward.video.ShortVideoMediaCache
import com.sysalio.quizreward.video.clearPosterCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared palette and card shape for every account page, so all three screens use the same page
 * background, text colour, link blue and card corners.
 */
private val AccountPage = Color(0xFFF6F6F6)
private val AccountText = Color(0xFF252525)
private val AccountBlue = Color(0xFF009CFF)
private val AccountCard = RoundedCornerShape(9.dp)

/**
 * Stacks a 92dp gradient header behind a column holding a 52dp top bar and a horizontally padded,
 * vertically scrolling body; content runs in ColumnScope and is followed by a 20dp bottom spacer.
 */
@Composable
fun AccountPageFrame(
    title: String,
    onBack: () -> Unit,
    action: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Box(Modifier.fillMaxSize().background(AccountPage)) {
        // Drawn first in the Box, so it sits behind the bar and the body. The vertical gradient
        // over the horizontal one fades the header into the page colour.
        Box(Modifier.fillMaxWidth().height(92.dp).background(Brush.horizontalGradient(listOf(Color(0xFFFFB4B2), Color(0xFFFFE2BF), Color(0xFFA9EAF8)))).background(Brush.verticalGradient(listOf(Color.Transparent, AccountPage))))
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(52.dp)) {
                Box(
                    Modifier.align(Alignment.CenterStart).size(46.dp).clickable(onClick = onBack)
                        .semantics { contentDescription = "返回" },
                    contentAlignment = Alignment.Center
                ) {
                    // Draws the back chevron as two 1.25dp lines, inset 1dp, from the top-right
                    // and bottom-right corners to the middle of the left edge.
                    Canvas(Modifier.size(10.dp, 17.dp)) {
                        val start = Offset(1.dp.toPx(), size.height / 2)
                        drawLine(AccountText, Offset(size.width - 1.dp.toPx(), 1.dp.toPx()), start, 1.25.dp.toPx())
                        drawLine(AccountText, start, Offset(size.width - 1.dp.toPx(), size.height - 1.dp.toPx()), 1.25.dp.toPx())
                    }
                }
                Text(title, Modifier.align(Alignment.Center), color = AccountText, fontSize = 16.sp)
                Box(Modifier.align(Alignment.CenterEnd)) { action() }
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
                content()
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

@Composable
private fun AccountField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier, multiline: Boolean = false, surface: Color = Color.White) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.clip(RoundedCornerShape(5.dp)).background(surface).semantics { contentDescription = hint },
        textStyle = TextStyle(color = AccountText, fontSize = 15.sp),
        singleLine = !multiline,
        decorationBox = { field ->
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart) {
                // The hint shows only while the value is empty. The field is drawn after it, so
                // the cursor and text sit on top.
                if (value.isEmpty()) Text(hint, color = Color.Gray, fontSize = 14.sp)
                field()
            }
        }
    )
}

@Composable
fun ProfileScreen(state: QuizAppState, onBack: () -> Unit) {
    // GetContent yields null when the picker is cancelled, so only a chosen image's Uri is
    // uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) state.uploadAvatar(it)
    }
    // Keyed on the stored nickname, so the field resets to the new value once QuizAppState reports
    // a changed profile, and keeps user edits across recreation otherwise.
    var nickname by rememberSaveable(state.profile.nickname) { mutableStateOf(state.profile.nickname) }
    // Save is enabled only for a trimmed length of 2–20 that differs from the stored nickname
    // while no update is running; for example, "  Al " trims to "Al" (length 2) and passes unless
    // the stored name is already "Al".
    val canSave = nickname.trim().length in 2..20 && nickname.trim() != state.profile.nickname && !state.profileUpdating
    AccountPageFrame(
        title = "我的资料",
        onBack = onBack,
        action = {
            Text(
                if (state.profileUpdating) "保存中" else "保存",
                modifier = Modifier
                    .clickable(enabled = canSave) {
                        // Sends the trimmed value, so surrounding spaces are never saved.
                        state.updateNickname(nickname.trim())
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                color = if (canSave) AccountText else Color.DarkGray,
                fontSize = 14.sp
            )
        }
    ) {
        Spacer(Modifier.height(5.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            RemoteAvatar(
                state.profile.avatar,
                state.profile.nickname,
                66.dp,
                Modifier.clickable(enabled = !state.profileUpdating) { avatarPicker.launch("image/*") }
                    .semantics { contentDescription = "更换头像" }
            )
        }
        Spacer(Modifier.height(24.dp))
        Text("昵称", color = Color.DarkGray, fontSize = 14.sp)
        Spacer(Modifier.height(5.dp))
        // The 20-character cap counts untrimmed input, so leading or trailing spaces use up the
        // limit; an edit that would exceed it is dropped whole, not truncated.
        AccountField(nickname, { if (it.length <= 20) nickname = it }, "请输入昵称（2–20个字符）", Modifier.fillMaxWidth().heightIn(min = 42.dp))
        Spacer(Modifier.height(12.dp))
        // Blank profile values show a dash instead of an empty row, since AccountRow hides an
        // empty value.
        AccountRow("会员ID", state.profile.userId.ifBlank { "—" })
        AccountRow("我的邀请码", state.profile.inviteCode.ifBlank { "—" })
        AccountRow("注册时间", state.profile.registrationTime.ifBlank { "—" })
    }
}

@Composable
fun FeedbackScreen(state: QuizAppState, onBack: () -> Unit) {
    val context = LocalContext.current
    var content by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    AccountPageFrame("意见反馈", onBack = onBack) {
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().clip(AccountCard).background(Color.White).padding(14.dp)) {
            Text("请输入您的意见反馈", color = AccountText, fontSize = 15.sp)
            Spacer(Modifier.height(14.dp))
            // Any change that would push the text past 1000 characters, such as a long paste, is
            // rejected entirely and the previous text stays.
            AccountField(content, { if (it.length <= 1000) content = it }, "请输入您的问题和您的意见", Modifier.fillMaxWidth().height(166.dp), multiline = true, surface = Color(0xFFF1F1F1))
            Spacer(Modifier.height(20.dp))
            Text("联系方式（选填）", color = AccountText, fontSize = 15.sp)
            Spacer(Modifier.height(12.dp))
            AccountField(contact, { if (it.length <= 100) contact = it }, "微信、手机号", Modifier.fillMaxWidth().heightIn(min = 48.dp), surface = Color(0xFFF1F1F1))
            Spacer(Modifier.height(22.dp))
        }
        Spacer(Modifier.height(66.dp))
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp).clip(RoundedCornerShape(26.dp)).background(Color(0xFFFF881A))
                .clickable(enabled = !state.feedbackSubmitting) {
                    // The five-character minimum is checked on the trimmed text, but the untrimmed
                    // content and contact are what get submitted; the callback given to
                    // submitFeedback clears both fields.
                    if (content.trim().length < 5) Toast.makeText(context, "请至少填写5个字", Toast.LENGTH_SHORT).show()
                    else state.submitFeedback(content, contact) { content = ""; contact = "" }
                }.height(44.dp),
            contentAlignment = Alignment.Center
        ) { Text(if (state.feedbackSubmitting) "提交中…" else "提交", color = Color.White, fontSize = 16.sp) }
    }
}

@Composable
private fun AccountRow(title: String, value: String = "", highlighted: Boolean = false, centered: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(AccountCard).background(Color.White)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .heightIn(min = 48.dp).padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = AccountText, fontSize = 15.sp)
        // An empty value renders only the title; the highlighted rows use the blue colour for the
        // value.
        if (value.isNotEmpty()) Text(value, Modifier.padding(start = 10.dp), color = if (highlighted) AccountBlue else AccountText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Writes through the MutableState object itself, so code that holds clearingState rather than
 * SettingsScreen's delegated local can change the flag the screen reads.
 */
internal fun setClearing(clearingState: MutableState<Boolean>, clearing: Boolean) {
    clearingState.value = clearing
}

/** What the settings screen's restart lambda, SettingsScreenRestart, calls to compose the screen again. */
internal fun settingsScreenAgain(
    state: QuizAppState,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onCheckUpdate: () -> Unit,
    onAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    onChildrenPrivacy: () -> Unit,
    onRules: () -> Unit,
    onLogout: () -> Unit,
    onDelete: () -> Unit,
    changed: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") flags: Int,
): Any {
    // Wraps the full SettingsScreen call in a lambda so it can be invoked with an explicit
    // composer and flags.
    val screen: @Composable () -> Unit = {
        SettingsScreen(state, onBack, onProfile, onCheckUpdate, onAgreement, onPrivacy, onChildrenPrivacy, onRules, onLogout, onDelete)
    }
    // Invokes the lambda as a (Composer, Int) function and sets the lowest bit of changed before
    // passing it on.
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, changed or 1)
    return Unit
}

suspend fun clearAccountMediaCache(context: Context) {
    // Downloaded video media is cleared first, on whatever context that suspend call uses, before
    // the IO block runs.
    ShortVideoMediaCache.clearDownloadedMedia(context)
    withContext(Dispatchers.IO) {
        val poster = File(context.cacheDir, "promotion_posters/promotion_poster.png")
        // A poster that exists but cannot be deleted throws IllegalStateException out of this
        // function, and clearPosterCache is not reached.
        check(!poster.exists() || poster.delete())
        clearPosterCache(context)
    }
}

@Composable
fun SettingsScreen(
    state: QuizAppState,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onCheckUpdate: () -> Unit,
    onAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    onChildrenPrivacy: () -> Unit,
    onRules: () -> Unit,
    onLogout: () -> Unit,
    onDelete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember rather than rememberSaveable, so the clearing flag starts false again after
    // the screen is recreated.
    val clearingState = remember { mutableStateOf(false) }
    var clearing by clearingState
    AccountPageFrame("我的设置", onBack = onBack) {
        Spacer(Modifier.height(7.dp))
        AccountRow("昵称", state.profile.nickname.ifBlank { "—" })
        AccountRow("会员ID", state.profile.userId.ifBlank { "—" })
        AccountRow(
            "我的邀请码",
            state.profile.inviteCode.ifBlank { "—" } + if (state.profile.inviteCode.isBlank()) "" else " 复制",
            highlighted = true,
            onClick = if (state.profile.inviteCode.isBlank()) null else {
                {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("邀请码", state.profile.inviteCode))
                    // From Android 13 (TIRAMISU) the system shows its own clipboard confirmation,
                    // so the toast is shown only on older versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
        AccountRow("版本号", "1.27.26", onClick = onCheckUpdate)
        Spacer(Modifier.height(4.dp))
        AccountRow(if (clearing) "清理中…" else "清除缓存", centered = true, onClick = {
            if (!clearing) {
                // Set before launching, so the label switches to "清理中…" at once and a quick second
                // tap is ignored; the launched block receives clearingState so it can reset the
                // flag.
                clearing = true
                // Clears, then toasts success or failure, and always resets the flag.
                @Suppress("UNCHECKED_CAST")
                scope.launch(block = AccountCacheClear(context, clearingState, null)
                    as suspend CoroutineScope.() -> Unit)
            }
        })
        AccountRow("修改我的资料", centered = true, onClick = onProfile)
        AccountRow("退出账号", centered = true, onClick = onLogout)
        Spacer(Modifier.height(9.dp))
        AccountRow("用户协议", "›", onClick = onAgreement)
        AccountRow("隐私协议", "›", onClick = onPrivacy)
        AccountRow("儿童隐私保护政策", "›", onClick = onChildrenPrivacy)
        AccountRow("帮助与规则", "›", onClick = onRules)
        // The install help needs an Activity; if the context is not one, the tap does nothing.
        AccountRow("广告下载与安装说明", "›", onClick = { (context as? Activity)?.let { showAdInstallHelp(it) } })
        AccountRow("注销账号", "›", onClick = onDelete)
    }
}
