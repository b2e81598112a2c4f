/*
 * Draws the log-out row of a lazy list as a tappable card and passes each tap to the injected
 * onLogout lambda. It matches DeleteAccountItem in shape, surface color and text sizing. It
 * differs in its label, in a fixed muted text color instead of a theme constant, and in a 22 dp
 * bottom padding that leaves space after the card.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.theme.BrandSurface

internal class LogoutItem(
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 22.dp).clickable(onClick = onLogout),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = BrandSurface)
        ) { Text("退出登录", autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 17.sp), modifier = Modifier.padding(16.dp), color = Color(0xFF6A7280), fontWeight = FontWeight.Black) }
        }
    }
}
