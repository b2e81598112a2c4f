package com.sysalio.quizreward.data

data class NewcomerReward(
    val eligible: Boolean = false,
    val claimed: Boolean = false,
    val points: Int = 0,
    val amount: Double = 0.0
)
