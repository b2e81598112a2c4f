/*
 * Turns a callback-style platform-config request into a resumed coroutine, yielding at most one
 * matching config on success or an exception on error.
 */
package com.sysalio.quizreward.data

import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.ApiClient.PlatformConfig
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class RewardPlatformsCallback(
    private val continuation: CancellableContinuation<List<PlatformConfig>>
) : ApiClient.Callback<List<PlatformConfig>> {
    override fun onSuccess(data: List<PlatformConfig>) {
        // Only the single GroMore config for task_1 with the expected ids is kept
        val single = data.firstOrNull {
            it.taskCode == "task_1" && it.platform.equals("gromore", ignoreCase = true) &&
                it.appId == "YOUR_GROMORE_APP_ID" && it.rewardId == "YOUR_GROMORE_REWARD_ID"
        }
        // No match resumes with an empty list; isActive skips resuming once cancelled or already
        // resumed.
        if (continuation.isActive) continuation.resume(listOfNotNull(single))
    }

    override fun onError(message: String) {
        // The message resurfaces as an IllegalStateException at the suspension point.
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(message))
    }
}
