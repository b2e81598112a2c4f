package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.ui.theme.brandBronze
import com.sysalio.quizreward.ui.theme.brandMuted
import com.sysalio.quizreward.ui.theme.brandSurface
import com.sysalio.quizreward.ui.theme.brandText

/**
 * One accordion row of the rules list. All rows share openIndexState, so at most one answer is
 * open at a time, and -1 means every row is closed.
 */
private class RulesItemContent(
    private val rules: List<Pair<String, String>>,
    private val openIndexState: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // The index must lie within rules, or this throws.
            val (question, answer) = rules[index]
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = brandSurface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column {
                    // The click lambda is remembered per index, so it is rebuilt only when this
                    // item's position changes. It reads the shared state when tapped, not when
                    // composed.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            // Tapping the open item collapses it; tapping another one opens that one
                            .clickable(onClick = remember(index) {
                                { openIndexState.intValue = if (openIndexState.intValue == index) -1 else index }
                            })
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1 gives the question the leftover width, so long questions wrap
                        // and the sign stays at the row's end.
                        Text(question, color = brandText, fontWeight = FontWeight.Bold,
                            fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(if (openIndexState.intValue == index) "\u2212" else "+",
                            color = brandBronze, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    // The answer is composed only while this row is open. Collapsing removes it
                    // from the layout rather than hiding it.
                    if (openIndexState.intValue == index) {
                        Text(answer, color = brandMuted, fontSize = 13.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().background(Color(0xFFFBF7F1))
                                .padding(horizontal = 14.dp, vertical = 10.dp))
                    }
                }
            }
    }
}
