/*
 * Holds one user's quiz-reward state as an immutable value: balance and points, sign-in streak
 * with makeup cards and milestones, ad and invite counters, and display text. Every property has a
 * default, so a partly filled instance can be built and changed through copy().
 */
package com.sysalio.quizreward.data

data class QuizProfile(
    val userId: String = "",
    val nickname: String = "微信用户",
    val avatar: String = "",
    val balance: Double = 0.0,
    val cashPoints: Int = 0,
    val signDays: Int = 0,
    val signedToday: Boolean = false,
    val makeupCards: Int = 0,
    val makeupUsed: Int = 0,
    val makeupLimit: Int = 1,
    val missedDates: List<String> = emptyList(),
    val signMilestones: List<SignMilestone> = emptyList(),
    val todayCardAds: Int = 0,
    val dailyAdLimit: Int = 0,
    val inviteCode: String = "",
    val shareUrl: String = "",
    val totalInvited: Int = 0,
    val effectiveInvited: Int = 0,
    val registrationTime: String = "",
    val announcement: String = "系统公告：红包群仅保留一个聚合红包，完整观看并通过服务器验证后发放积分。",
    val redPacketMessages: List<RedPacketMessage> = emptyList(),
    val newcomerReward: NewcomerReward = NewcomerReward(),
    val wheelUrl: String = "",
    val groupUrl: String = ""
)
