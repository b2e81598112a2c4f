package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LobbyRed = Color(0xFFE54A3F)
private val LobbyRedDark = Color(0xFFC8322D)
internal val LobbyGold = Color(0xFFFFD58A)

// Small drawn packet and coin marks used in the reward lobby.

@Composable
private fun CoinMark() {
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(LobbyGold, CircleShape)
            .border(2.dp, Color(0xFFFFECB8), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text("积", color = LobbyRedDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SmallPacketIcon(opened: Boolean) {
    Canvas(modifier = Modifier.size(40.dp, 47.dp)) {
        drawRoundRect(
            color = Color(0xFFFFE5A8),
            size = size,
            cornerRadius = CornerRadius(7.dp.toPx())
        )
        // Inset 2dp at top-left, and 4dp narrower, so an equal 2dp margin shows on both sides
        // (36dp wide on the 40dp canvas). Its height ends at 55%, about 25.85dp of 47dp, the same
        // line the clasp is centred on.
        drawRoundRect(
            color = Color(0xFFFFC869),
            topLeft = androidx.compose.ui.geometry.Offset(2.dp.toPx(), 2.dp.toPx()),
            size = Size(size.width - 4.dp.toPx(), size.height * 0.55f),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
        drawCircle(
            color = if (opened) Color(0xFFD9A34A) else LobbyRed,
            radius = 8.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height * 0.55f)
        )
        // Must draw after the 8dp circle: the 5dp gold disc leaves a 3dp ring in the clasp colour,
        // which is the only visible opened/closed difference.
        drawCircle(
            color = LobbyGold,
            radius = 5.dp.toPx(),
            center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height * 0.55f)
        )
    }
}

@Composable
private fun LargePacketIcon() {
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(LobbyRedDark, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 40x47dp packet is centred in the 88dp circle, leaving 24dp each side horizontally.
        SmallPacketIcon(opened = false)
    }
}
