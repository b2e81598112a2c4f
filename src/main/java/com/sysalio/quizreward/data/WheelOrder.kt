/*
 * Pairs a non-null order number with an integer point amount.
 */
package com.sysalio.quizreward.data

data class WheelOrder(val orderNo: String, val points: Int)
