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

// Invite chat bubble: an avatar beside a name label and an invitation text box.
@Composable
private fun InviteChatBubble() {
    // Top alignment keeps the avatar level with the name rather than centred against the taller
    // column.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        ChatAvatar(index = 1)
        // Weight 1f gives this column the width left beside the avatar, so long invitation text
        // wraps instead of overflowing the row.
        Column(
            modifier = Modifier
                .padding(start = 9.dp)
                .weight(weight = 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "吉娃娃大厨", color = Color(0xFF18263B), fontSize = 14.sp)
            // Clip comes before background so the white fill gets rounded corners, and padding
            // comes after background so the text sits inside the white area.
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
            ) {
                Text(
                    text = "邀请好友，得更多学习积分，好友完成任务你也有奖励哦",
                    color = Color(0xFF222222),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
