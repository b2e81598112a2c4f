/*
 * Shows a free-text status message in a one-button dialog, treating it as a success when it
 * contains one of three keywords and putting short one-line successes in the title.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ActionFeedback(message: String, onDismiss: () -> Unit) {
    val isSuccess = message.contains("成功") || message.contains("已获得") || message.contains("已保存")
    // Short single-line success messages are shown as the dialog title itself
    val isSimpleSuccess = isSuccess && message.length <= 14 && !message.contains('\n')
    GroupDialog(
        title = if (isSimpleSuccess) message else if (isSuccess) "操作成功" else "温馨提示",
        confirm = "知道了",
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        showCheck = isSuccess,
    ) {
        // Simple successes already appear as the title, so the body is left empty instead of
        // repeating them.
        if (!isSimpleSuccess) Text(message, modifier = Modifier.fillMaxWidth())
    }
}
