package com.sysalio.quizreward.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.sysalio.quizreward.data.ClassroomData
import com.sysalio.quizreward.data.LeaderPageData
import com.sysalio.quizreward.data.LobbyCourse
import com.sysalio.quizreward.data.QuizApiClient
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LobbyPage = Color(0xFFF6F6F6)
private val LobbyText = Color(0xFF252525)
private val LobbyHint = Color(0xFF926354)

// State accessors for the Java classes beside this file (CoursePlayerDisposable,
// LeaderApplicationSubmit), which read and write the screens' states through these static
// methods of LobbyPagesKt.
internal fun courseDetailPlayer(state: MutableState<VideoView?>): VideoView? = state.value

internal fun leaderScreenInfo(state: MutableState<LeaderPageData>): LeaderPageData = state.value

internal fun leaderScreenInfo(state: MutableState<LeaderPageData>, value: LeaderPageData) {
    state.value = value
}

internal fun leaderScreenSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun leaderScreenNotice(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun leaderScreenName(state: MutableState<String>): String = state.value

internal fun leaderScreenName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun leaderScreenPhone(state: MutableState<String>): String = state.value

internal fun leaderScreenPhone(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun leaderScreenKey(state: MutableState<String>): String = state.value

internal fun leaderScreenKey(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
fun ClassroomScreen(groupUrl: String, onHome: () -> Unit) {
    val context = LocalContext.current
    val api = remember(context) { QuizApiClient(context) }
    var data by remember { mutableStateOf<ClassroomData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<LobbyCourse?>(null) }

    // Loaded again on every return from a detail, so the learner counts include the study just
    // recorded.
    LaunchedEffect(selected) {
        if (selected == null) {
            try {
                data = api.classroom()
                error = null
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                error = e.message ?: "课程加载失败"
            }
        }
    }

    val course = selected
    if (course != null) {
        CourseDetail(course, api, onBack = { selected = null })
        return
    }
    LobbyPageFrame("课堂", onHome) {
        Text("学习成语小知识，和群友一起进步", Modifier.fillMaxWidth().padding(vertical = 10.dp), color = LobbyHint, fontSize = 12.sp)
        error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = Color(0xFFEA493C), fontSize = 13.sp) }
        if (data == null && error == null) {
            Text("课程加载中…", Modifier.padding(vertical = 8.dp), color = Color.Gray, fontSize = 13.sp)
        }
        data?.let { classroom ->
            if (classroom.courses.isEmpty()) {
                Text("暂无课程", Modifier.padding(vertical = 8.dp), color = Color.Gray, fontSize = 13.sp)
            }
            classroom.courses.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp)
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .clickable { selected = item }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RemoteImage(item.cover, Modifier.size(64.dp, 48.dp))
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(item.title, color = LobbyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("${item.learners}人已学", Modifier.padding(top = 4.dp), color = Color.Gray, fontSize = 12.sp)
                    }
                    Text(if (item.kind == "video") "看视频 ›" else "去学习 ›", color = LobbyHint, fontSize = 12.sp)
                }
            }
        }
        LobbyButton("加入学习群", enabled = true, Modifier.padding(top = 20.dp)) {
            openLobbyLink(context, groupUrl, "群邀请暂未配置")
        }
    }
}

@Composable
private fun CourseDetail(course: LobbyCourse, api: QuizApiClient, onBack: () -> Unit) {
    var learners by remember(course.id) { mutableStateOf(course.learners) }
    val playerState = remember(course.id) { mutableStateOf<VideoView?>(null) }
    var player by playerState

    // Opening a course counts as studying it; the server counts each user once per course.
    LaunchedEffect(course.id) {
        try {
            learners = api.recordStudy(course.id)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // The count from the list stays shown.
        }
    }
    DisposableEffect(course.id) {
        CoursePlayerDisposable(playerState)
    }
    BackHandler(onBack = onBack)

    LobbyPageFrame(course.title, onBack) {
        when (course.kind) {
            "web" -> AndroidView(
                factory = {
                    WebView(it).apply {
                        webViewClient = CourseWebViewClient()
                        loadUrl(course.url)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(320.dp).padding(top = 10.dp)
            )
            "video" -> AndroidView(
                factory = {
                    VideoView(it).apply {
                        setMediaController(MediaController(it))
                        setVideoURI(Uri.parse(course.url))
                        start()
                        player = this
                    }
                },
                modifier = Modifier.fillMaxWidth().height(220.dp).padding(top = 10.dp)
            )
        }
        Text("${learners}人已学", Modifier.padding(vertical = 10.dp), color = LobbyHint, fontSize = 12.sp)
        Text(course.content, color = LobbyText, fontSize = 15.sp, lineHeight = 24.sp)
    }
}

@Composable
fun LeaderScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val api = remember(context) { QuizApiClient(context) }
    val scope = rememberCoroutineScope()
    val infoState = remember { mutableStateOf(LeaderPageData(null, "", "", "", "")) }
    val info by infoState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val keyState = remember { mutableStateOf(UUID.randomUUID().toString()) }

    LaunchedEffect(Unit) {
        try {
            infoState.value = api.leaderInfo()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            notice = e.message ?: "团长信息加载失败"
        }
    }

    LobbyPageFrame("申请团长", onBack) {
        Text("团长政策", Modifier.padding(top = 10.dp, bottom = 6.dp), color = LobbyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(info.policy, color = LobbyText, fontSize = 14.sp, lineHeight = 22.sp)
        if (info.poster.isNotBlank()) {
            RemoteImage(info.poster, Modifier.fillMaxWidth().height(180.dp).padding(vertical = 10.dp))
        }
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(12.dp)) {
            Text("直属分成：${info.directRates}", color = LobbyText, fontSize = 14.sp)
            Text("团队分成：${info.teamRate}", Modifier.padding(top = 6.dp), color = LobbyText, fontSize = 14.sp)
        }
        info.application?.let { application ->
            val status = when (application.status) {
                "pending" -> "审核中"
                "rejected" -> "未通过"
                else -> application.status
            }
            Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(Color(0xFFFFF3E6), RoundedCornerShape(10.dp)).padding(12.dp)) {
                Text("申请状态：$status", color = Color(0xFFEA493C), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (application.note.isNotBlank()) {
                    Text(application.note, Modifier.padding(top = 4.dp), color = LobbyHint, fontSize = 12.sp)
                }
            }
        }
        LobbyField(name, { name = it }, "请输入姓名")
        LobbyField(phone, { phone = it }, "请输入手机号")
        if (notice.isNotEmpty()) {
            Text(notice, Modifier.padding(top = 8.dp), color = Color(0xFFEA493C), fontSize = 13.sp)
        }
        LobbyButton(if (sending) "提交中…" else "提交申请", enabled = !sending, Modifier.padding(top = 16.dp)) {
            if (name.isBlank() || phone.isBlank()) {
                notice = "请填写姓名和手机号"
            } else {
                sending = true
                // The submit coroutine LeaderApplicationSubmit (Java, beside this file) sends the
                // application, stores it in info, clears the form and renews the key, or sets the
                // failure notice; it resets sending either way.
                scope.launch(
                    block = LeaderApplicationSubmit(
                        api, nameState, phoneState, keyState, infoState, noticeState, sendingState, null
                    ) as suspend CoroutineScope.() -> Unit
                )
            }
        }
    }
}

@Composable
private fun LobbyPageFrame(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(LobbyPage).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(52.dp)) {
            Box(
                Modifier.align(Alignment.CenterStart).size(46.dp).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Text("‹", color = LobbyText, fontSize = 26.sp)
            }
            Text(title, Modifier.align(Alignment.Center), color = LobbyText, fontSize = 16.sp)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
            content()
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun LobbyField(value: String, onChange: (String) -> Unit, hint: String) {
    BasicTextField(
        value,
        onChange,
        Modifier.fillMaxWidth().padding(top = 10.dp),
        singleLine = true,
        decorationBox = { field ->
            Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
                if (value.isEmpty()) Text(hint, color = Color.Gray, fontSize = 14.sp)
                field()
            }
        }
    )
}

@Composable
private fun LobbyButton(label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.fillMaxWidth().height(44.dp)
            .background(
                Brush.horizontalGradient(listOf(Color(0xFFFF3D7D), Color(0xFFFF643E), Color(0xFFFFBB42))),
                RoundedCornerShape(50)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

// A cover or poster from the server; a plain grey box while it loads or when there is none.
@Composable
private fun RemoteImage(url: String, modifier: Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        if (url.isNotBlank()) {
            value = withContext(Dispatchers.IO) {
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
            }
        }
    }
    Box(modifier.background(Color(0xFFE8E8E8), RoundedCornerShape(8.dp))) {
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
