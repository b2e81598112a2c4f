/*
 * One record's points and time; turnNumber is optional and defaults to null.
 */
package com.sysalio.quizreward.data

data class WheelRecord(val points: Int, val time: String, val turnNumber: Int? = null)
