package com.sysalio.quizreward.data

/** An error the server or a validation reported in words the user can read. */
class QuizApiException(message: String) : Exception(message)
