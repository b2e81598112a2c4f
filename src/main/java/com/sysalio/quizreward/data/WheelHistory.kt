/*
 * One batch of WheelRecord entries plus a flag saying whether more exist.
 */
package com.sysalio.quizreward.data

data class WheelHistory(val records: List<WheelRecord>, val hasMore: Boolean)
