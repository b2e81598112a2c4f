/*
 * Supplies QuizAppState to the ViewModelProvider, built from the application and ad gateway this
 * factory holds.
 */
package com.sysalio.quizreward.data

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sysalio.quizreward.ads.RewardAdGateway

class QuizAppStateFactory(
    private val application: Application,
    private val adGateway: RewardAdGateway
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never consulted, so the cast relies on the caller asking for QuizAppState.
        @Suppress("UNCHECKED_CAST")
        return QuizAppState(application, adGateway) as T
    }
}
