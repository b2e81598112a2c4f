/*
 * Renders a scrollable column of four tappable lobby shortcut tiles and runs a cache-clearing flow
 * behind the last one. Two tiles call the caller's callbacks, one passes the profile's group URL
 * to openLobbyLink, and the cache tile opens a confirmation dialog. Confirming launches a
 * coroutine that clears downloaded media, deletes a poster file and clears the poster cache, then
 * shows a toast and relaunches the app. clearConfirm and clearing together decide whether the
 * dialog shows and whether actions are accepted.
 */
package com.sysalio.quizreward.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.ui.components.GroupDialog
import com.sysalio.quizreward.video.ShortVideoMediaCache
import com.sysalio.quizreward.video.clearPosterCache
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LobbyShortcuts(
    state: QuizAppState,
    onClassroom: () -> Unit,
    onLeader: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so an open dialog comes back after a configuration change. clearing uses plain
    // remember and starts false again in that case.
    var clearConfirm by rememberSaveable { mutableStateOf(false) }
    // Every tile and dialog action checks this flag, so only one clear can run at a time.
    var clearing by remember { mutableStateOf(false) }
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LobbyTool("课堂", R.drawable.shortcut_class, onClassroom)
        LobbyTool("加QQ群", R.drawable.shortcut_group) {
            openLobbyLink(context, state.profile.groupUrl, "群邀请暂未配置")
        }
        LobbyTool("申请团长", R.drawable.shortcut_leader, onLeader)
        // Ignored while a clear runs, so the dialog cannot be reopened partway through.
        LobbyTool("缓存", R.drawable.shortcut_cache) { if (!clearing) clearConfirm = true }
    }
    if (clearConfirm) {
        GroupDialog(
            "清理缓存",
            if (clearing) "清理中…" else "立即清理",
            {
                // The confirm action only changes its label during a clear, so this check is what
                // stops a second launch.
                if (!clearing) {
                    clearing = true
                    scope.launch {
                        try {
                            ShortVideoMediaCache.clearDownloadedMedia(context)
                            withContext(Dispatchers.IO) {
                                val poster = File(context.cacheDir, "promotion_posters/promotion_poster.png")
                                // A missing file passes. An existing file that fails to delete
                                // throws IllegalStateException, which the generic catch turns into
                                // the retry toast.
                                check(!poster.exists() || poster.delete())
                                clearPosterCache(context)
                            }
                            // Reached only when every step above succeeded. On failure the dialog
                            // stays open so the user can retry.
                            clearConfirm = false
                            Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show()
                            // Relaunch the app in a fresh task
                            context.packageManager
                                .getLaunchIntentForPackage(context.packageName)
                                ?.let { restart ->
                                    context.startActivity(restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                        } catch (cancel: CancellationException) {
                            // Rethrown so a cancelled scope, for example when this composable
                            // leaves composition, ends quietly without the failure toast.
                            throw cancel
                        } catch (e: Exception) {
                            // No partial rollback happens: whatever was already deleted stays
                            // deleted.
                            Toast.makeText(context, "清理未完成，请重试", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Runs on success, failure and cancellation, so the cache tile and the
                            // dialog buttons always become usable again.
                            clearing = false
                        }
                    }
                }
            },
            { if (!clearing) clearConfirm = false },
            "取消",
            dismissEnabled = !clearing,
            true
        ) {
            // Warns about the relaunch done after a successful clear. If getLaunchIntentForPackage
            // returns null, no restart happens.
            Text("清理后应用将重新启动")
        }
    }
}

/**
 * A 52dp clickable square with a 46dp icon centred in it and the label overlaid at the bottom
 * edge.
 */
@Composable
private fun LobbyTool(label: String, icon: Int, onClick: () -> Unit) {
    Box(
        Modifier
            .size(52.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(46.dp)
        )
        // Declared after the Image, so it draws on top of it. The dark shadow keeps the white text
        // readable over the icon.
        Text(
            label,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                shadow = Shadow(
                    color = Color.DarkGray,
                    offset = Offset(0f, 1.5f),
                    blurRadius = 3f
                )
            )
        )
    }
}
