/*
 * Builds an activity's Compose screen: either a friends page with a centred title, or a records
 * page whose header holds two switchable tabs, followed by a history list for the current section.
 * MineHistoryUi.open builds a MineHistoryUiOpenContent from the activity, the friends flag and a
 * new SessionManager, then sets it as content. Each composition reads the saved section and passes
 * it with the session token to HistoryList.
 */
package com.sysalio.idiomguide

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Carries its inputs as constructor fields, so the composable body needs no parameters when
 * setContent's lambda invokes it.
 */
private class MineHistoryUiOpenContent(
    private val friends: Boolean,
    private val activity: ComponentActivity,
    private val session: SessionManager,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // In friends mode no tab row is drawn, so section stays "friends"; otherwise it starts at
        // "income" and survives recreation through rememberSaveable.
        var section by rememberSaveable { mutableStateOf(if (friends) "friends" else "income") }
        Column(Modifier.fillMaxSize().background(if (friends) Color(0xFFF9E6DB) else Color.White).systemBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(52.dp)) {
                if (friends) Text("我的推广", Modifier.align(Alignment.Center), color = ink, fontSize = 16.sp)
                else Row(Modifier.align(Alignment.Center).clip(pill).background(Color(0xFFEBEAF0)).padding(2.dp), verticalAlignment = Alignment.Top) {
                    // Tapping a pill sets section to its id, for example "withdrawals"; that pill
                    // turns white with ink text and the key below rebuilds the list for it.
                    for ((id, name) in listOf("income" to "收益明细", "withdrawals" to "提现记录")) Box(Modifier.clip(pill).background(if (id == section) Color.White else Color.Transparent).clickable { section = id }.padding(horizontal = 17.dp, vertical = 5.dp)) { Text(name, color = if (id == section) ink else grey, fontSize = 14.sp) }
                }
                // The 48dp back target finishes the activity rather than switching sections.
                Box(Modifier.align(Alignment.CenterStart).size(48.dp).semantics { contentDescription = "返回" }.clickable { activity.finish() }, contentAlignment = Alignment.Center) { Text("‹", color = ink, fontSize = 30.sp) }
            }
            // Keyed by section so the list is rebuilt when the tab changes.
            key(section) { HistoryList(activity, session.token, section) }
        }
    }
}

/** Sets the friends page (friends) or the records page with its income and withdrawals tabs as the content. */
object MineHistoryUi {
    @JvmStatic
    fun open(activity: ComponentActivity, friends: Boolean) {
        // Called through the class, not as a function value: the Compose compiler does not turn a
        // class's @Composable () -> Unit supertype into the composable function type setContent takes.
        val content = MineHistoryUiOpenContent(friends, activity, SessionManager(activity))
        // The lambda defers the call so content composes inside setContent's composition.
        activity.setContent { content() }
    }
}
