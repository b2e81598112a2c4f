/*
 * Renders the footer cell of the short-drama catalog grid, showing one status view chosen from the
 * catalog state, the item list and the search text. The branches are tested in order, so loading
 * hides any error and an error hides the empty message. Retry and load-more hand control back to
 * the state through method references.
 */
package com.sysalio.quizreward.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShortDramaCatalogItemContent(
    private val state: ShortDramaCatalogState,
    private val items: List<ShortDrama>,
    private val searchState: MutableState<String>,
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Order matters: if the list has items and there is also an error, the footer shows
            // the error and retry, not the load-more button.
            when {
                state.loading -> CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = DramaOrange
                )

                state.error != null -> {
                    Text(state.error!!, color = Color.Gray, fontSize = 13.sp)
                    TextButton(
                        onClick = state::retry,
                        content = { Text("重试") }
                    )
                }

                items.isEmpty() -> Text(
                    if (!state.enabled) "短剧暂未开放"
                    else when {
                        state.mode == 1 -> "还没有收藏，遇到喜欢的短剧记得收藏哦"
                        state.mode == 2 -> "还没有观看记录，先去看看精选短剧吧"
                        // The search text decides the message only when no category or completion
                        // filter is set. For example, blank filters with search "abc" show the
                        // no-results prompt.
                        state.category.isBlank() && state.completion.isBlank() ->
                            if (searchState.value.isBlank()) "精彩短剧即将上线" else "没有找到相关短剧，换个关键词试试"

                        else -> "当前筛选暂无短剧，试试其他分类或状态"
                    },
                    color = Color.Gray,
                    fontSize = 13.sp
                )

                else -> if (state.canLoadMore) {
                    TextButton(
                        onClick = state::loadMore,
                        content = { Text("加载更多") }
                    )
                } else {
                    Text("已经到底啦", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}
