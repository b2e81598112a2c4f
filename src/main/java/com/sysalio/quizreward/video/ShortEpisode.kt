/*
 * One playable episode of a series, with an optional cover.
 */
package com.sysalio.quizreward.video

data class ShortEpisode(
    val id: Int,
    val series: String,
    val title: String,
    val number: Int,
    val url: String,
    val cover: String = ""
)
