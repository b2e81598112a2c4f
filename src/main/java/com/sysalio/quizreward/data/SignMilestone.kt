/*
 * Immutable milestone: a day count, reward cards and label, and three boolean flags.
 */
package com.sysalio.quizreward.data

data class SignMilestone(
    val days: Int,
    val rewardCards: Int,
    val rewardLabel: String,
    val prize: Boolean,
    val claimed: Boolean,
    val claimable: Boolean,
)
