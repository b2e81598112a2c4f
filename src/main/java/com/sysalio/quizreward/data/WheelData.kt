/*
 * Immutable snapshot of counts, threshold, prize values, past records, claimable entries and an
 * enabled flag.
 */
package com.sysalio.quizreward.data

data class WheelData(
    val remaining: Int,
    val earned: Int,
    val threshold: Int,
    val prizes: List<Int>,
    val records: List<WheelRecord>,
    val claimable: List<String>,
    val enabled: Boolean,
)
