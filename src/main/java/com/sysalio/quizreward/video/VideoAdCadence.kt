/*
 * Tracks distinct completed ids and returns true once every interval of new completions while
 * enabled.
 */
package com.sysalio.quizreward.video

class VideoAdCadence(completed: Set<Int> = emptySet(), private var pendingCount: Int = 0) {
    private val completedIds = completed.toMutableSet()

    fun complete(id: Int, interval: Int, enabled: Boolean): Boolean {
        if (id <= 0 || !completedIds.add(id)) return false
        if (!enabled) return false
        pendingCount += 1
        // The interval is clamped to 1..50; with 3, every third counted id returns true and resets
        // the count.
        if (pendingCount < interval.coerceIn(1, 50)) return false
        pendingCount = 0
        return true
    }

    fun completed(): Set<Int> = completedIds.toSet()

    fun pending(): Int = pendingCount
}
