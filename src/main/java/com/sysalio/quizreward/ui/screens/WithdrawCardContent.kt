/*
 * Draws the balance section of a withdrawal card: a 164 dp gradient box with the balance centred
 * and a strip of three menu entries along its bottom edge. The balance and the tap callback are
 * fixed at construction, and invoke renders them inside the caller's column scope.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.theme.BrandBorder
import com.sysalio.quizreward.ui.theme.BrandBronzeDark
import com.sysalio.quizreward.ui.theme.BrandMuted
import com.sysalio.quizreward.ui.theme.BrandSoftGradient
import com.sysalio.quizreward.ui.theme.BrandText
import java.util.Locale

// Card body: balance header with a bottom row of withdrawal menu entries.
private class WithdrawCardContent(
    private val currentBalance: Double,
    private val onWithdraw: () -> Unit
) {
    /**
     * The operator lets an instance be called like a composable, for example content(this) inside
     * a Column; since both fields are read-only, showing a different balance takes a new instance.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // The centred Column and the bottom Row overlap inside this one box, and each is
            // placed by its own align modifier.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(164.dp)
                    .background(BrandSoftGradient),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("收益账户", color = BrandBronzeDark, fontSize = 12.sp, letterSpacing = 1.sp)
                    // The value is formatted with two decimals under a fixed locale, so 3.5 shows
                    // as "¥ 3.50".
                    Text(
                        "¥ ${String.format(Locale.CHINA, "%.2f", currentBalance)}",
                        color = BrandText,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    Text("可提现金额", color = BrandMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(Color.White.copy(alpha = 0.08f)),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each weight(1f) entry gets an equal share of the width left after the two
                    // separators, and every entry calls the same onWithdraw.
                    RewardMenu("提现记录", Modifier.weight(1f), onWithdraw)
                    // The row aligns children to the top, so the top padding moves each separator
                    // down.
                    Text("|", color = BrandBorder, modifier = Modifier.padding(top = 13.dp))
                    RewardMenu("提现规则", Modifier.weight(1f), onWithdraw)
                    Text("|", color = BrandBorder, modifier = Modifier.padding(top = 13.dp))
                    RewardMenu("微信提现", Modifier.weight(1f), onWithdraw)
                }
            }
        }
    }
}
