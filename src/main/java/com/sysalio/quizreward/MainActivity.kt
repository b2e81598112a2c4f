package com.sysalio.quizreward

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.sysalio.idiomguide.AppUpdateManager
import com.sysalio.quizreward.ui.QuizRewardApp
import com.sysalio.quizreward.ui.theme.QuizRewardTheme

/** The main screen: the Compose app in the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { QuizRewardTheme { QuizRewardApp(this) } }
        if (savedInstanceState == null) AppUpdateManager.check(this)
    }
}
