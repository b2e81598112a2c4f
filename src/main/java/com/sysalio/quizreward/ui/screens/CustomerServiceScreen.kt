/*
 * Shows a customer-service page inside AccountPageFrame whose gradient button fetches the splash
 * config through ApiClient, checks the returned customerServiceUrl and opens it with an
 * ACTION_VIEW intent. Two pieces of state tie this together: opening disables the button and
 * changes its label while a request runs, and message holds the text that ActionFeedback shows.
 * Both callbacks write these states, and dismissing the feedback clears message.
 */
package com.sysalio.quizreward.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.idiomguide.ApiClient
import com.sysalio.quizreward.R
import com.sysalio.quizreward.ui.components.ActionFeedback

@Composable
fun CustomerServiceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Set to true before the request and back to false in both callbacks, so a second tap cannot
    // start a parallel request while one is pending.
    var opening by remember { mutableStateOf(false) }
    // Null means no feedback is shown; each failure path puts its own text here.
    var message by remember { mutableStateOf<String?>(null) }

    AccountPageFrame("联系客服", onBack) {
        Text("客服可协助处理账号、积分与提现问题", Modifier.fillMaxWidth().padding(vertical = 10.dp), color = Color(0xFF926354), fontSize = 12.sp)
        Column(Modifier.fillMaxWidth().padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Hi~ 有什么可以帮您", Modifier.background(Color.White, RoundedCornerShape(10.dp)).padding(horizontal = 15.dp, vertical = 10.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            Image(painterResource(R.drawable.bh_customer_service), "在线客服", modifier = Modifier.size(88.dp))
            Spacer(Modifier.height(40.dp))
            // Keyed on context, so the click lambda is rebuilt only when the context changes; the
            // state delegates it writes stay the same across recompositions.
            val onClick = remember(context) {
                {
                    opening = true
                    ApiClient.getSplashConfig(object : ApiClient.Callback<ApiClient.SplashConfig> {
                        override fun onSuccess(data: ApiClient.SplashConfig) {
                            opening = false
                            val uri = Uri.parse(data.customerServiceUrl.trim())
                            // The match is case-sensitive, and a URL with no scheme, such as an
                            // empty string or "host/page", gives a null scheme, which is not in
                            // the list and is rejected.
                            val allowedScheme = listOf("https", "http", "mqqwpa", "mqq", "weixin").contains(uri.scheme)
                            // A rejected scheme and a blank URL both show the same not-open text,
                            // and the intent is never built.
                            if (!allowedScheme || uri.toString().isBlank()) {
                                message = "客服暂未开放，请通过意见反馈留言"
                                return
                            }
                            // startActivity throws when no installed app handles the URI, for
                            // example a scheme whose app is missing; every Throwable is turned
                            // into a message instead of a crash.
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (e: Throwable) {
                                message = "暂时无法打开客服，请通过意见反馈留言"
                            }
                        }

                        // Resetting opening here re-enables the button, so the user can retry
                        // after a read failure.
                        override fun onError(error: String) {
                            opening = false
                            message = "客服信息暂时无法读取，请稍后重试"
                        }
                    })
                }
            }
            Box(
                Modifier.width(154.dp).heightIn(min = 44.dp)
                    .background(
                        Brush.horizontalGradient(listOf(Color(0xFFFF3D7D), Color(0xFFFF643E), Color(0xFFFFBB42))),
                        RoundedCornerShape(50),
                    )
                    .clickable(enabled = !opening, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (opening) "正在连接…" else "在线客服", Modifier.padding(vertical = 10.dp), color = Color.White, fontSize = 15.sp)
            }
            Text("点击在线客服获取帮助", Modifier.padding(top = 10.dp), color = Color.Gray, fontSize = 12.sp)
        }
    }

    // Drawn outside the frame; a later failure replaces the text, and dismissing sets message back
    // to null, which hides it.
    message?.let { text ->
        ActionFeedback(text, onDismiss = { message = null })
    }
}
