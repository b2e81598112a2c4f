package com.sysalio.quizreward.ads

/** 单次广告展示的结果。 */
data class RewardAdResult(
    val completed: Boolean,
    val eventId: String? = null,
    val message: String? = null,
    /** 后端记录的本次获得金币。 */
    val pointsAwarded: Int? = null,
)
