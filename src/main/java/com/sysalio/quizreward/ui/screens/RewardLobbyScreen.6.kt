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
import com.sysalio.quizreward.data.RedPacketMessage
import com.sysalio.quizreward.ui.components.RemoteAvatar

// Chat bubble that shows a red packet message with the sender's avatar,
// nickname and content.
@Composable
fun FixedChatBubble(message: RedPacketMessage) {
    // Top alignment keeps the avatar level with the nickname as the bubble grows taller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Without an avatar URL, fall back to the first built-in avatar
        if (message.avatar.isBlank()) {
            ChatAvatar(0)
        } else {
            RemoteAvatar(message.avatar, message.nickname, 48.dp)
        }
        // weight(1f) gives the column only the width left after the avatar, so long content wraps
        // instead of overflowing the row.
        Column(
            modifier = Modifier.padding(start = 9.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(message.nickname, color = Color(0xFF18263B), fontSize = 14.sp)
            // Modifier order matters here. The top padding comes before clip and background, so it
            // stays a transparent gap above the bubble. The later padding falls inside the white
            // rounded area and insets the text from its edges.
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(message.content, color = Color(0xFF222222), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}
