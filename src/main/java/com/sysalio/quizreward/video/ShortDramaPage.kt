/*
 * One loaded page of dramas, with paging state and category filter options.
 */
package com.sysalio.quizreward.video

data class ShortDramaPage(
    val enabled: Boolean,
    val items: List<ShortDrama>,
    val nextPage: Int,
    val hasMore: Boolean,
    val categories: List<String> = emptyList(),
    val filtersEnabled: Boolean = false
)
