/*
 * Immutable reward result; orderNo may be null and pointsAwarded defaults to null.
 */
package com.sysalio.quizreward.data

data class RedPacketReceipt(
    val rewardType: String,
    val orderNo: String?,
    val accountRefreshed: Boolean,
    val pointsAwarded: Int? = null,
)
