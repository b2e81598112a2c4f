package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// System chat bubble that greets a newly joined member in the red-packet lobby.
@Composable
private fun SystemChatBubble(nickname: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        ChatAvatar(0)
        Column(
            Modifier
                .padding(start = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The sender label is fixed text and does not depend on the nickname.
            Text(
                "星空不会遥远",
                color = Color(0xFF18263B),
                fontSize = 14.sp,
            )
            // Modifier order matters here. The first padding sits outside the clip, so it spaces
            // the bubble from the name above. The last padding sits inside the white rounded
            // background, so it insets the text.
            Box(Modifier.padding(top = 5.dp).clip(RoundedCornerShape(7.dp)).background(Color.White).padding(horizontal = 13.dp, vertical = 10.dp)) {
                // The nickname is inserted as given. An empty nickname still renders the message.
                Text(
                    "欢迎 $nickname 加入红包群，今日红包已经准备好啦",
                    color = Color(0xFF222222),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
