/*
 * Captures state, context and one drama, so a no-argument callback can open that drama through
 * shortDramaCatalogOpen.
 */
package com.sysalio.quizreward.video

import android.content.Context

internal class ShortDramaCatalogOpenAction(
    private val state: ShortDramaCatalogState,
    private val context: Context,
    private val item: ShortDrama,
) : () -> Unit {
    override fun invoke() {
        shortDramaCatalogOpen(state, context, item)
    }
}
