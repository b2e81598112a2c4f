/*
 * Allows resubmission only for SDK-confirmed rewards created no more than fifteen minutes ago,
 * rejecting future creation times.
 */
package com.sysalio.quizreward.ads

object RewardRecoveryPolicy {
    private const val RECOVERY_WINDOW_MS = 15L * 60L * 1000L

    fun canResubmit(sdkConfirmed: Boolean, createdAt: Long, now: Long): Boolean {
        return sdkConfirmed && now >= createdAt && now - createdAt <= RECOVERY_WINDOW_MS
    }
}
