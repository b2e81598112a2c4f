/*
 * Packages state.loadMore as a no-argument callback; every invoke calls it once.
 */
package com.sysalio.quizreward.video

internal class ShortDramaCatalogLoadMoreAction(
    private val state: ShortDramaCatalogState,
) : () -> Unit {
    override fun invoke() {
        state.loadMore()
    }
}
