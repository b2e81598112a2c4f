package com.sysalio.idiomguide

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

val ink = Color(0xFF22252C)
val grey = Color(0xFF8A909C)
val pill = RoundedCornerShape(50)

/**
 * Pages /api/minehistory/{section} newest first: each entry, then "加载更多" while the server has
 * older ones (the next page is asked for before the last entry's cursor), or the empty text.
 */
@Composable
fun HistoryList(activity: ComponentActivity, token: String?, section: String) {
    val entries = remember { mutableStateListOf<JSONObject>() }
    var before by remember { mutableLongStateOf(0L) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    val load = {
        loading = true
        ApiClient.getMineHistory(token, section, before, object : ApiClient.Callback<JSONObject> {
            override fun onSuccess(data: JSONObject) {
                if (activity.isDestroyed) return
                val page = data.optJSONObject("data") ?: JSONObject()
                val list = page.optJSONArray("list")
                for (i in 0 until (list?.length() ?: 0)) list!!.optJSONObject(i)?.let { entries += it }
                hasMore = page.optBoolean("has_more", false)
                before = page.optLong("next_before", before)
                error = ""
                loading = false
            }

            override fun onError(message: String) {
                if (activity.isDestroyed) return
                error = message
                loading = false
            }
        })
    }
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        for (entry in entries) Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(entry.optString("title"), color = ink, fontSize = 15.sp)
                Text(entry.optString("detail"), color = grey, fontSize = 12.sp)
            }
            Text(entry.optString("amount"), color = ink, fontSize = 16.sp)
        }
        val footer = Modifier.fillMaxWidth().padding(vertical = 16.dp)
        when {
            loading -> Text("加载中…", footer, color = grey, fontSize = 13.sp, textAlign = TextAlign.Center)
            error.isNotEmpty() -> Text("加载失败：$error，点击重试", footer.clickable { load() }, color = grey, fontSize = 13.sp, textAlign = TextAlign.Center)
            hasMore -> Text("加载更多", footer.clickable { load() }, color = ink, fontSize = 14.sp, textAlign = TextAlign.Center)
            entries.isEmpty() -> Text(when (section) {
                "friends" -> "还没有推广好友\n分享邀请码，好友绑定后会显示在这里"
                "income" -> "暂无收益明细"
                else -> "暂无提现记录"
            }, footer, color = grey, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
