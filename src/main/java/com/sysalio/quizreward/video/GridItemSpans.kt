/*
 * Wraps a per-item span lambda as a per-index one for lazy grids, passing the scope through
 * unchanged.
 */
package com.sysalio.quizreward.video

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemSpans(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws from the list lookup instead of producing a span.
        return span(scope, items[index])
    }
}
