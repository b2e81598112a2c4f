/*
 * View model for a short drama catalog screen with three modes: mode 0 pages a remote catalog
 * through ShortVideoApi, while modes 1 and 2 filter favorites and history kept in ShortDramaStore.
 * Search, filter and mode changes all go through reload, which bumps generation, clears the remote
 * list and, in mode 0, fetches page 1 again. Responses whose generation no longer matches are
 * dropped. Playback progress is read from per-user shared preferences through playback, so
 * refreshLibrary can make Compose read it again.
 */
package com.sysalio.quizreward.video

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalio.idiomguide.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ShortDramaCatalogState(app: Application) : AndroidViewModel(app) {
    private val api = ShortVideoApi(app)
    private val library = ShortDramaStore(app)
    /**
     * Next page to request; set from result.nextPage after each successful load and reset to 1 by
     * reload.
     */
    private var page = 1
    /**
     * Turns false once the server reports no further pages, which stops canLoadMore.
     */
    private var more = true
    private var keyword = ""
    // Bumped on every reload so that responses of older requests are ignored.
    private var generation = 0
    private var remote by mutableStateOf(listOf<ShortDrama>())
    private var favorites by mutableStateOf(readList("favorites"))
    private var history by mutableStateOf(readList("history"))
    /**
     * Named after the SessionManager userId, so each user's playback keys live in their own file.
     */
    private val progress = app.getSharedPreferences("shortvideo_${SessionManager(app).userId}", Context.MODE_PRIVATE)
    // Compose does not observe the preferences the player writes: reads go through this count,
    // which refreshLibrary bumps, so the continue card follows on return.
    private var progressReads by mutableIntStateOf(0)
    private val playback get() = progress.also { progressReads }
    /**
     * 0 shows the remote catalog, 1 favorites and 2 history, as items selects.
     */
    var mode by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var enabled by mutableStateOf(true)
        private set
    var categories by mutableStateOf(listOf<String>())
        private set
    var filtersEnabled by mutableStateOf(false)
        private set
    var category by mutableStateOf("")
        private set
    var completion by mutableStateOf("")
        private set
    var sort by mutableStateOf("latest")
        private set

    /**
     * Mode starts at 0, so the first remote page is requested at creation.
     */
    init {
        loadMore()
    }

    /**
     * Picks the first history entry that has a positive last episode id saved.
     */
    val continueWatching: ShortDrama? get() = history.firstOrNull {
        playback.getInt("last_episode_${it.series}", 0) > 0
    }

    /**
     * Chains two lookups: the series gives the last episode id, which then keys the saved
     * position. For example, episode number 3 gives the prefix 第3集 · before the formatted time;
     * with no number, only the time part is shown.
     */
    fun progressLabel(item: ShortDrama): String {
        val id = playback.getInt("last_episode_${item.series}", 0)
        val number = playback.getInt("last_episode_no_${item.series}", 0)
        val positionMs = playback.getInt("position_$id", 0)
        val prefix = if (number > 0) "第${number}集 · " else ""
        return prefix + "看到 ${ShortVideoPresentation.time(positionMs)}"
    }

    /**
     * Only the remote mode pages, and paging also stops when the server reports the catalog
     * disabled.
     */
    val canLoadMore: Boolean get() = mode == 0 && more && enabled

    val items: List<ShortDrama>
        get() = when (mode) {
            // Local lists sort only by title or recent, so the default latest maps to recent.
            1 -> ShortDramaLibrary.filter(
                favorites,
                keyword,
                category,
                completion,
                if (sort == "title") "title" else "recent"
            )
            2 -> ShortDramaLibrary.filter(
                history,
                keyword,
                category,
                completion,
                if (sort == "title") "title" else "recent"
            )
            else -> remote
        }

    fun search(value: String) {
        // The keyword is trimmed and capped at 100 characters before reloading.
        keyword = value.trim().take(100)
        reload()
    }

    fun selectMode(value: Int) {
        // Choosing the current mode again returns early, so loaded pages are kept.
        if (mode == value) return
        mode = value
        reload()
    }

    /**
     * Omitted arguments keep their current values, so one filter can change alone.
     */
    fun filter(
        category: String = this.category,
        completion: String = this.completion,
        sort: String = this.sort
    ) {
        this.category = category
        this.completion = completion
        this.sort = sort
        reload()
    }

    fun reload() {
        generation += 1
        // Clearing loading lets the next loadMore start while an older request is still in flight.
        // That request's finally leaves loading alone because its generation no longer matches.
        loading = false
        error = null
        page = 1
        more = true
        enabled = true
        remote = emptyList()
        if (mode == 0) loadMore()
    }

    fun loadMore() {
        if (loading || !canLoadMore) return
        val requestGeneration = generation
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val result =
                    api.catalog(page, keyword, category, completion, sort)
                // A reload during the request made this result stale, so it is discarded.
                if (requestGeneration != generation) return@launch
                enabled = result.enabled
                categories = result.categories
                filtersEnabled = result.filtersEnabled
                // Appends the new page and keeps the first card per series, so overlapping pages
                // add no duplicates.
                remote = (remote + result.items).distinctBy { it.series }
                page = result.nextPage
                more = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (requestGeneration == generation) error = "短剧加载失败，请检查网络或稍后重试"
            } finally {
                // Only the current request may clear loading; otherwise it could unblock a
                // duplicate load of the newer request.
                if (requestGeneration == generation) loading = false
            }
        }
    }

    // The failed page is asked again: page and the loaded list stay as they were.
    fun retry() = loadMore()

    fun isFavorite(item: ShortDrama): Boolean = favorites.any { it.series == item.series }

    /**
     * Re-reads both stored lists and bumps progressReads, so the progress-based getters recompute
     * after the player has written.
     */
    fun refreshLibrary() { favorites = readList("favorites"); history = readList("history"); progressReads++ }

    fun toggleFavorite(item: ShortDrama) {
        favorites = ShortDramaLibrary.toggle(favorites, item)
        saveList("favorites", favorites)
    }

    fun recordHistory(item: ShortDrama) {
        history = ShortDramaLibrary.remember(history, item)
        saveList("history", history)
    }

    /**
     * Besides emptying history, this removes every position_ and last_episode_ key from the user's
     * progress file. The prefix match also covers the last_episode_no_ keys.
     */
    fun clearHistory() {
        history = emptyList()
        saveList("history", history)
        val app = getApplication<Application>()
        val preferences = app.getSharedPreferences("shortvideo_${SessionManager(app).userId}", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        preferences.all.keys
            .filter { it.startsWith("position_") || it.startsWith("last_episode_") }
            .forEach(editor::remove)
        editor.apply()
    }

    private fun readList(key: String) = library.read(key)

    private fun saveList(key: String, values: List<ShortDrama>) { library.save(key, values) }
}
