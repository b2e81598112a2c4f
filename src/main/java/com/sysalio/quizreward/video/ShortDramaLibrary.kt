/*
 * Keeps drama lists keyed by series without side effects. remember moves an item to the front and
 * fills its blank fields from the earlier entry for that series. toggle adds or removes an item.
 * filter narrows a list by keyword, category and completion, then may sort it.
 */
package com.sysalio.quizreward.video

internal object ShortDramaLibrary {
    fun remember(items: List<ShortDrama>, item: ShortDrama): List<ShortDrama> {
        val previous = items.firstOrNull { it.series == item.series }
        // For a known series, a blank cover, category or completion falls back to the old value,
        // and latestAt keeps the later time. count comes from the new item.
        val metadata = previous?.let {
            item.copy(
                cover = item.cover.ifBlank { it.cover },
                category = item.category.ifBlank { it.category },
                completion = item.completion.ifBlank { it.completion },
                latestAt = maxOf(item.latestAt, it.latestAt)
            )
        } ?: item
        // Every entry for this series is dropped, so it appears once, and the result holds at most
        // 100 items.
        return listOf(metadata) + items.filterNot { it.series == item.series }.take(99)
    }
    /**
     * Removes every entry of the series when present, otherwise inserts it at the front through
     * remember.
     */
    fun toggle(items: List<ShortDrama>, item: ShortDrama): List<ShortDrama> = if (items.any { it.series == item.series }) {
        items.filterNot { it.series == item.series }
    } else remember(items, item)
    /**
     * Matches a substring of the series while ignoring case. An empty keyword matches every item.
     */
    fun search(items: List<ShortDrama>, keyword: String): List<ShortDrama> = items.filter { it.series.contains(keyword, true) }
    fun filter(
        items: List<ShortDrama>,
        keyword: String,
        category: String,
        completion: String,
        sort: String
    ): List<ShortDrama> = search(items, keyword)
        .filter { category.isBlank() || it.category == category }
        .filter { completion.isBlank() || it.completion == completion }
        .let {
            // An unknown sort key keeps the incoming order. Both sorts are stable.
            when (sort) {
                "title" -> it.sortedBy { item -> item.series }
                "latest" -> it.sortedByDescending { item -> item.latestAt }
                else -> it
            }
        }
}
