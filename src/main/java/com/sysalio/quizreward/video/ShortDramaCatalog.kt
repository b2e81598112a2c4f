/*
 * Builds the drama catalogue screen from a ShortDramaCatalogState, which holds the items, the
 * mode, the filters, favourites and history. The composables only read that state and pass user
 * actions back to it through search, selectMode, filter and the card actions. Opening a drama
 * records it in history, then starts ShortVideoActivity with the series, the cover and the episode
 * count. The screen asks the state to reload favourites and history each time its lifecycle
 * resumes.
 */
package com.sysalio.quizreward.video

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Accent colour of the catalogue: spinner, continue-watching texts and selected filters.
 */
val DramaOrange = Color(0xFFFF6A1A)

/**
 * Page 10 of the app: search box, the three modes (catalogue, favourites, history), the filters the
 * server enables, the continue-watching card, the grid of dramas and its footer.
 */
@Composable
fun ShortDramaCatalog(state: ShortDramaCatalogState = viewModel()) {
    val context = LocalContext.current
    // The query is kept in the composition and reaches the state only when the keyboard search
    // action or the button submits it, not on every keystroke.
    val searchState = remember { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The player writes favourites and history through its own store, so they are read again
    // whenever the screen comes back.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) state.refreshLibrary()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val items = state.items
    val recent = state.continueWatching
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F4F0))) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchState.value,
                onValueChange = { searchState.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索短剧") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { state.search(searchState.value) }),
            )
            TextButton({ state.search(searchState.value) }) { Text("搜索", color = DramaOrange) }
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            // The list position is the mode number: 0 is the catalogue, 1 favourites, 2 history.
            listOf("精选短剧", "我的收藏", "观看历史").forEachIndexed { index, label ->
                CatalogChoice(label, state.mode == index) { state.selectMode(index) }
            }
        }
        if (state.filtersEnabled) {
            // The empty value means "all". Each category name serves as both value and label, and
            // each filter call passes only the one field that changed.
            CatalogChoices(listOf("" to "全部分类") + state.categories.map { it to it }, state.category) { state.filter(category = it) }
            CatalogChoices(listOf("" to "全部状态", "连载中" to "连载中", "已完结" to "已完结"), state.completion) { state.filter(completion = it) }
            // The sort values "latest" and "title" are what the state receives; the labels are
            // only what the user sees.
            CatalogChoices(listOf("latest" to "最近更新", "title" to "按剧名"), state.sort) { state.filter(sort = it) }
        }
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Always present, so the grid stays anchored at its top when the card appears.
            item(key = "recent", span = { GridItemSpan(maxLineSpan) }) {
                // The card appears only in catalogue mode and only when there is a drama to
                // continue; otherwise the item is empty but still present.
                if (state.mode == 0 && recent != null) ShortDramaCatalogRecentCard(state, context, recent)
            }
            // The series name is the item key, so every item must have a distinct series, because
            // a lazy grid rejects duplicate keys.
            items(items, key = { it.series }) { item -> DramaCard(state, context, item) }
            item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                // The footer's content comes from ShortDramaCatalogItemContent, given the state,
                // the shown items and the current search text.
                with(ShortDramaCatalogItemContent(state, items, searchState)) { invoke() }
            }
        }
    }
}

/**
 * Records the drama in history and opens the player on its series.
 */
fun shortDramaCatalogOpen(state: ShortDramaCatalogState, context: Context, item: ShortDrama) {
    // History is written before the activity starts, so the entry exists even if the player fails
    // to open.
    state.recordHistory(item)
    context.startActivity(
        Intent(context, ShortVideoActivity::class.java)
            .putExtra("series", item.series)
            .putExtra("cover", item.cover)
            .putExtra("episode_count", item.count)
    )
}

/**
 * One grid cell: a 3:4 poster with a favourite star at its top-end corner, then the name and a
 * detail line. Tapping the cell opens the drama.
 */
@Composable
private fun DramaCard(state: ShortDramaCatalogState, context: Context, item: ShortDrama) {
    val favorite = state.isFavorite(item)
    // The star has its own clickable, which takes its taps first, so toggling a favourite does not
    // also open the player.
    Column(Modifier.clickable(onClick = ShortDramaCatalogOpenAction(state, context, item))) {
        Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp))) {
            DramaPoster(item)
            Text(
                if (favorite) "★" else "☆",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clickable(onClick = ShortDramaCatalogFavoriteAction(state, item))
                    .semantics { contentDescription = (if (favorite) "取消收藏" else "收藏") + item.series }
                    .padding(6.dp),
                color = if (favorite) DramaOrange else Color.White,
                fontSize = 18.sp,
            )
        }
        Text(item.series, Modifier.padding(top = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOf(item.completion, if (item.count > 0) "共${item.count}集" else "").filter { it.isNotBlank() }.joinToString(" · "),
            color = Color.Gray,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/** A row of choices (value to label); the one equal to selected is marked. */
@Composable
private fun CatalogChoices(choices: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Scrolls sideways so a long category list stays on one row instead of wrapping.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 2.dp)) {
        choices.forEach { (value, label) -> CatalogChoice(label, value == selected) { onSelect(value) } }
    }
}

@Composable
private fun CatalogChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The outer padding comes before the clip, so the gap stays
    // outside the pill. The inner padding comes after clickable, so the whole pill, padding
    // included, takes taps.
    Text(
        label,
        modifier = Modifier
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) DramaOrange else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) Color.White else Color(0xFF333333),
        fontSize = 13.sp,
    )
}
