/*
 * Binds one drama to state.toggleFavorite so the toggle can be passed as a plain callback.
 */
package com.sysalio.quizreward.video

internal class ShortDramaCatalogFavoriteAction(
    private val state: ShortDramaCatalogState,
    private val item: ShortDrama,
) : () -> Unit {
    override fun invoke() {
        state.toggleFavorite(item)
    }
}
