package com.sysalio.quizreward.ui

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.CommercialDialog
import com.sysalio.idiomguide.LegalActivity
import com.sysalio.idiomguide.LoginActivity
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import com.sysalio.quizreward.data.QuizAppState
import org.json.JSONObject

// Refreshes the app state whenever the owner resumes; the observer is removed when the effect is disposed.
private fun LifecycleOwner.observeResumeRefresh(scope: DisposableEffectScope, state: QuizAppState): DisposableEffectResult {
    // ON_RESUME also fires on the first resume, so this refreshes on initial display as well as on
    // every return.
    val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) state.refresh() }
    lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycle.removeObserver(observer)
    }
}

private fun onDailySignPromptDismissed(state: QuizAppState, dailySignPromptVisible: MutableState<Boolean>) {
    dailySignPromptVisible.value = false
    // Only the sign-in success message is cleared when the prompt closes; any other status message
    // stays visible.
    if (state.statusMessage == "签到成功") state.clearStatus()
}

private fun ComponentActivity.openLegal(path: String) {
    startActivity(Intent(this, LegalActivity::class.java).putExtra("type", path))
}

// Account deletion asks for confirmation twice before anything is submitted.
private fun ComponentActivity.confirmAccountDeletion() {
    CommercialDialog.show(
        this,
        "注销账号",
        "账号注销后无法恢复。微信绑定、昵称头像、签到等账号数据将被删除或匿名化；依法必须保留的提现、结算及安全审计记录会去标识化保存。\n\n如有处理中提现，请先等待处理完成。",
        "继续注销",
        "暂不注销",
        true,
        {
            CommercialDialog.show(
                this,
                "最终确认",
                "请再次确认：你将永久注销当前账号，并放弃尚未提现的余额及未结算权益。",
                "确认永久注销",
                "返回",
                true,
                { submitAccountDeletion() },
                null,
            )
        },
        null,
    )
}

private fun ComponentActivity.submitAccountDeletion() {
    val session = SessionManager(this)
    Toast.makeText(this, "正在提交注销申请…", Toast.LENGTH_SHORT).show()
    ApiClient.cancelAccount(session.token, object : ApiClient.Callback<JSONObject> {
        override fun onSuccess(data: JSONObject) {
            // Local session and account preferences are wiped before the confirmation dialog
            // appears, so the app is already signed out even if that dialog is never confirmed.
            session.clear()
            PrivacyManager.resetAccountPreferences(this@submitAccountDeletion)
            CommercialDialog.show(
                this@submitAccountDeletion,
                "账号已注销",
                "当前账号及微信绑定已注销。你可以返回登录页重新授权注册新账号。",
                "返回登录页",
                "",
                false,
                { this@submitAccountDeletion.returnToLogin() },
                null,
            )
        }

        override fun onError(message: String) {
            // On failure the session is left untouched and the user stays signed in.
            CommercialDialog.show(this@submitAccountDeletion, "暂时无法注销", message, "知道了", "", true, null, null)
        }
    })
}

private fun ComponentActivity.returnToLogin() {
    startActivity(Intent(this, LoginActivity::class.java).apply {
        putExtra("force_login", true)
        // CLEAR_TASK with NEW_TASK drops every activity in the current task, so Back cannot return
        // to the deleted account's screens.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    })
    finish()
}
