/*
 * Holds one page of episodes, its config, and which page follows.
 */
package com.sysalio.quizreward.video

data class ShortVideoPage(
    val config: ShortVideoConfig,
    val items: List<ShortEpisode>,
    val nextPage: Int,
    val hasMore: Boolean,
)
