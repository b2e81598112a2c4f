package com.sysalio.quizreward.data

data class LeaderApplication(val status: String, val note: String)
