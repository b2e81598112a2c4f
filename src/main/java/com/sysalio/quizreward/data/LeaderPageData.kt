package com.sysalio.quizreward.data

data class LeaderPageData(
    val application: LeaderApplication?,
    val policy: String,
    val poster: String,
    val directRates: String,
    val teamRate: String
)
