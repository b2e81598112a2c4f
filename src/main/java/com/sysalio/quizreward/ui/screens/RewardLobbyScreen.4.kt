package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import com.sysalio.quizreward.R

// Avatar composable used in the chat area: draws a gradient circle with an icon.

@Composable
private fun ChatAvatar(index: Int) {
    // The index must be 0 to 3. Any other value makes the list lookup throw
    // IndexOutOfBoundsException.
    val icons = listOf(
        R.drawable.icon_reward,
        R.drawable.icon_gift,
        R.drawable.icon_answer_card,
        R.drawable.icon_sign
    )
    // Kept the same length and order as icons, since one index selects both the icon and its
    // background colour.
    val colors = listOf(
        Color(0xFF7657D7),
        Color(0xFFF29B45),
        Color(0xFF3C89C9),
        Color(0xFFE05769)
    )

    // The gradient runs from the full colour to the same colour at 55% alpha.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        colors[index],
                        colors[index].copy(alpha = 0.55f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // A null description makes accessibility services skip this icon.
        Image(
            painter = painterResource(icons[index]),
            contentDescription = null,
            modifier = Modifier.size(31.dp)
        )
    }
}
