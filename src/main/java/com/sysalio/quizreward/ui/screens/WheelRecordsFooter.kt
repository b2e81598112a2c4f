/*
 * Draws the last row of a lazy wheel-records list as a status line that also starts loading: it
 * reads the error, busy and has-more flags from the shared QuizAppState, and a tap calls
 * loadWheelRecords.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.data.QuizAppState

internal class WheelRecordsFooter(private val state: QuizAppState) {
    @Composable
    fun LazyItemScope.Content() {
        val isError = state.wheelRecordsError != null
        // Error comes before busy, and busy before has-more, so an error with busy still true
        // shows the retry text.
        val text = when {
            isError -> "记录加载失败 · 点击重试"
            state.wheelRecordsBusy -> "加载中..."
            state.wheelRecordsHasMore -> "加载更多"
            else -> "没有更多记录"
        }
        // Full width plus vertical padding make the whole row the tap target.
        Text(
            text,
            modifier = Modifier
                .fillMaxWidth()
                // Tappable only when not loading and there is an error to retry or more to load
                .clickable(
                    enabled = !state.wheelRecordsBusy && (isError || state.wheelRecordsHasMore),
                    onClick = { state.loadWheelRecords() }
                )
                .padding(vertical = 12.dp),
            color = Color(0xFF805D50),
            textAlign = TextAlign.Center,
            fontSize = 12.sp
        )
    }
}
