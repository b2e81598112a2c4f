/*
 * Shows either a sign-in prompt or a streak acknowledgement from QuizAppState; the prompt's
 * confirm calls state.signIn, and once the profile reports signedToday, SignInFeedback is shown
 * instead.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sysalio.quizreward.data.QuizAppState

@Composable
fun DailySignInPrompt(state: QuizAppState, onDismiss: () -> Unit) {
    if (state.profile.signedToday) {
        SignInFeedback(
            title = "签到成功",
            signDays = state.profile.signDays,
            onDismiss = onDismiss,
        )
        // The early return stops the prompt dialog from being composed alongside the feedback.
        return
    }
    GroupDialog(
        title = "每日签到",
        confirm = if (state.signLoading) "签到中…" else "立即签到",
        cancel = "稍后再说",
        enabled = !state.signLoading && state.profile.userId.isNotBlank(),
        showCheck = true,
        onConfirm = state::signIn,
        onDismiss = onDismiss,
    ) {
        DialogMetric("连续签到", "${state.profile.signDays} 天")
        state.statusMessage?.let { Text(it, modifier = Modifier.fillMaxWidth()) }
    }
}

@Composable
fun SignInFeedback(title: String, signDays: Int, onDismiss: () -> Unit) {
    GroupDialog(
        title = title,
        confirm = "知道了",
        onConfirm = onDismiss,
        onDismiss = onDismiss,
    ) {
        DialogMetric("连续签到", "$signDays 天")
    }
}
