/*
 * Renders a full-width, tappable card inside a lazy list and passes each tap to the delete-account
 * lambda supplied at construction. The owner builds it once and then calls it like a composable
 * from an item block, passing in the item scope. The label uses the danger color on the shared
 * surface color, with the same corner radius and text sizing as LogoutItem.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.theme.BrandDanger
import com.sysalio.quizreward.ui.theme.BrandSurface

internal class DeleteAccountItem(
    private val onDeleteAccount: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clickable(onClick = onDeleteAccount),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = BrandSurface)
        ) { 
            // StepBased auto-size starts the label at 17 sp and steps it down, never below 11 sp,
            // until it fits inside the 16 dp padding.
            Text("删除账号", autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 17.sp), modifier = Modifier.padding(16.dp), color = BrandDanger, fontWeight = FontWeight.Black)
         }
        }
    }
}
