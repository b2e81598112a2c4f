package com.sysalio.quizreward.data

data class LobbyCourse(
    val id: Int,
    val kind: String,
    val title: String,
    val content: String,
    val url: String,
    val cover: String,
    val learners: Int
)
