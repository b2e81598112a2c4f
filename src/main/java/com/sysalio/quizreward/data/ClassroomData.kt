package com.sysalio.quizreward.data

data class ClassroomData(val courses: List<LobbyCourse>, val groupUrl: String)
