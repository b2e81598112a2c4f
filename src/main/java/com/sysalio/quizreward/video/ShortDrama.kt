/*
 * Describes one series; category, completion and latestAt default when absent.
 */
package com.sysalio.quizreward.video

data class ShortDrama(
    val series: String,
    val cover: String,
    val count: Int,
    val category: String = "",
    val completion: String = "",
    val latestAt: Long = 0
)
