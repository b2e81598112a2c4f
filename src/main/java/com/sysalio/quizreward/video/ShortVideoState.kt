/*
 * Backs a short-drama player screen with Compose state for the episode list, chapter picker, ad
 * cadence, favorites and likes. `openInitial` seeds a series once and `retry` loads that series'
 * page. Otherwise `loadMore` pages the recommendation feed. `selectChapter` and `recommendations`
 * replace the list and bump `feedGeneration` so responses from older requests are dropped; chapter
 * loads use their own `chapterGeneration`. `completed` counts finished episodes per calendar day
 * against `config.interval` to raise `adShowing`, and this state, resume points and playback
 * positions persist in per-user SharedPreferences.
 */
package com.sysalio.quizreward.video

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalio.idiomguide.SessionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ShortVideoState(app: Application) : AndroidViewModel(app) {
    private val api = ShortVideoApi(app)
    private val library = ShortDramaStore(app)
    /**
     * The file name includes the session's user id, so cadence, last-episode and position keys are
     * kept apart per user.
     */
    private val preferences = app.getSharedPreferences(
        "shortvideo_${SessionManager(app).userId}", Context.MODE_PRIVATE
    )
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private var cadenceDay = dayFormat.format(Date())
    /**
     * Must stay below `preferences` and `cadenceDay`, because property initializers run top to
     * bottom and `readCadence` reads both.
     */
    private var cadence = readCadence()
    var config by mutableStateOf(ShortVideoConfig())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var hasMore by mutableStateOf(true)
        private set
    var chapterLoading by mutableStateOf(false)
        private set
    var chapters by mutableStateOf<List<ShortEpisode>>(emptyList())
        private set
    var chapterError by mutableStateOf<String?>(null)
        private set
    var adShowing by mutableStateOf(false)
        private set
    /**
     * Increases once for every triggered ad, so each showing gets a distinct number even if
     * `adShowing` is still true.
     */
    var adSequence by mutableStateOf(0)
        private set
    var favorites by mutableStateOf(library.read("favorites").map { it.series }.toSet())
        private set
    var engagements by mutableStateOf<Map<Int, EpisodeEngagement>>(emptyMap())
        private set
    var socialBusy by mutableStateOf<Set<Int>>(emptySet())
        private set
    var socialErrors by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    /**
     * Incremented by each `loadChapters` call; only the call holding the latest value may write
     * results.
     */
    private var chapterGeneration = 0
    var initialIndex by mutableStateOf(0)
        private set

    private var initialized = false
    // Bumped whenever the feed is replaced so that late results of older requests are dropped.
    private var feedGeneration = 0
    private var nextPage = 1
    private var initialSeries = ""
    private var initialCover = ""
    private var initialCount = 0

    /**
     * Only the first call takes effect; a negative count is clamped to 0.
     */
    fun openInitial(series: String, cover: String = "", count: Int = 0) {
        if (initialized) return
        initialized = true
        initialSeries = series
        initialCover = cover
        initialCount = count.coerceAtLeast(0)
        retry()
    }

    fun retry() {
        // Series mode applies only while the list is still empty; in every other case this falls
        // back to paging the feed.
        if (initialSeries.isNotBlank() && items.isEmpty()) {
            if (loading) return
            // The increment makes any in-flight `loadMore` discard its result.
            val generation = ++feedGeneration
            loading = true
            error = null
            // Keeps `loadMore` from appending feed pages onto the series list.
            hasMore = false
            viewModelScope.launch {
                try {
                    val page = api.seriesPage(initialSeries)
                    if (generation != feedGeneration) return@launch
                    config = page.config
                    logAdConfig()
                    val lastId = preferences.getInt("last_episode_$initialSeries", 0)
                    // Resumes at the episode stored by `rememberEpisode`. If the stored id is not
                    // in the page (or defaults to 0), `indexOfFirst` gives -1, which becomes index
                    // 0.
                    initialIndex = page.items.indexOfFirst { it.id == lastId }.coerceAtLeast(0)
                    items = page.items
                    chapters = page.items
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    if (generation == feedGeneration) {
                        error = "剧集加载失败，请检查网络后重试"
                    }
                } finally {
                    // A stale request leaves `loading` alone, so it cannot clear the flag owned by
                    // the newer request.
                    if (generation == feedGeneration) loading = false
                }
            }
        } else {
            loadMore()
        }
    }

    var items by mutableStateOf<List<ShortEpisode>>(emptyList())
        private set

    fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        error = null
        // Captured without incrementing, because this call appends to the current list rather than
        // replacing it.
        val generation = feedGeneration
        viewModelScope.launch {
            try {
                val page = api.feed(nextPage)
                if (generation != feedGeneration) return@launch
                config = page.config
                logAdConfig()
                // `distinctBy` keeps the first copy of each id. For example, items [1,2] plus page
                // [2,3] gives [1,2,3].
                items = (items + page.items).distinctBy { it.id }
                nextPage = page.nextPage
                // A disabled config stops further paging, even if the server reports more pages.
                hasMore = page.hasMore && page.config.enabled
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (generation == feedGeneration) {
                    error = "视频加载失败，请检查网络后重试"
                }
            } finally {
                if (generation == feedGeneration) loading = false
            }
        }
    }

    fun loadChapters(series: String) {
        val generation = ++chapterGeneration
        // The list is cleared at once, so the old series' chapters are not shown while the new
        // ones load.
        chapters = emptyList()
        chapterError = null
        chapterLoading = true
        viewModelScope.launch {
            try {
                val loadedChapters = api.episodes(series)
                if (generation == chapterGeneration) chapters = loadedChapters
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (generation == chapterGeneration) chapterError = "选集加载失败，请重试"
            } finally {
                if (generation == chapterGeneration) chapterLoading = false
            }
        }
    }

    /**
     * Swaps the list synchronously and returns the tapped episode's index, or 0 if it is absent.
     * If no chapters are loaded, the list is just that episode.
     */
    fun selectChapter(item: ShortEpisode): Int {
        feedGeneration++
        loading = false
        error = null
        items = chapters.ifEmpty { listOf(item) }
        hasMore = false
        return items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
    }

    fun recommendations() {
        // Clearing the series makes later `retry` calls page the feed instead of reloading the
        // series.
        initialSeries = ""
        feedGeneration++
        loading = false
        nextPage = 1
        items = emptyList()
        hasMore = true
        loadMore()
    }

    /**
     * Starts a fresh cadence when the date changes, records the completion and persists state. It
     * returns true when an ad is due. Ads count as enabled only when `adsEnabled` is set and
     * `placementId` is non-blank.
     */
    fun completed(item: ShortEpisode): Boolean {
        val today = dayFormat.format(Date())
        if (today != cadenceDay) {
            cadenceDay = today
            cadence = VideoAdCadence()
        }
        // Computed before `complete` runs and used only for the log line.
        val duplicate = cadence.completed().contains(item.id)
        val due = cadence.complete(
            item.id,
            config.interval,
            config.adsEnabled && config.placementId.isNotBlank()
        )
        Log.i(
            "ShortVideoAdDiag",
            "completion episode=${item.id} duplicate=$duplicate pending=${cadence.pending()} " +
                "interval=${config.interval} ads=${config.adsEnabled} slotPresent=${config.placementId.isNotBlank()} trigger=$due"
        )
        // Saved after every completion so `readCadence` can restore the same day's progress after
        // a restart.
        preferences.edit()
            .putString("day", cadenceDay)
            .putStringSet("completed", cadence.completed().map { it.toString() }.toSet())
            .putInt("pending", cadence.pending())
            .apply()
        if (due) {
            adSequence++
            adShowing = true
        }
        return due
    }

    fun dismissAd() { adShowing = false }

    private fun logAdConfig() {
        // The slot id is logged only when it is 1 to 30 digits; anything else is logged as a
        // placeholder.
        val safeSlot = config.placementId.takeIf { it.matches(Regex("[0-9]{1,30}")) }
            ?: "invalid_or_empty"
        Log.i(
            "ShortVideoAdDiag",
            "config enabled=${config.enabled} ads=${config.adsEnabled} interval=${config.interval} " +
                "slot=$safeSlot pending=${cadence.pending()} completedCount=${cadence.completed().size}"
        )
    }

    /**
     * Uses the best known total. A fully loaded single-series list comes first, then a chapter
     * list for that series, then the count given to `openInitial`, otherwise 0. For example, 12
     * items of series A with `hasMore` false gives 12.
     */
    fun episodeCount(series: String): Int = when {
        !hasMore && items.isNotEmpty() && items.all { it.series == series } -> items.size
        chapters.isNotEmpty() && chapters.all { it.series == series } -> chapters.size
        series == initialSeries -> initialCount
        else -> 0
    }

    fun toggleFavorite(item: ShortEpisode): Boolean {
        val drama = ShortDrama(
            item.series,
            item.cover.ifBlank { if (item.series == initialSeries) initialCover else "" },
            episodeCount(item.series)
        )
        val selected = library.toggleFavorite(drama)
        // Re-read from the library so `favorites` reflects what the library actually stored.
        favorites = library.read("favorites").map { it.series }.toSet()
        return selected
    }

    fun loadEngagement(id: Int, force: Boolean = false) {
        // Skips the call when social features are off, a request for this id is in flight, or data
        // is already cached and `force` is false.
        if (!config.socialEnabled || id in socialBusy || (!force && id in engagements)) return
        socialBusy = socialBusy + id
        socialErrors = socialErrors - id
        viewModelScope.launch {
            try {
                engagements = engagements + (id to api.engagement(id))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                socialErrors = socialErrors + (id to "点赞暂不可用，点此重试")
            } finally {
                socialBusy = socialBusy - id
            }
        }
    }

    fun toggleLike(id: Int) {
        if (!config.socialEnabled || id in socialBusy) return
        // Without the current like state the target value is unknown, so this fetches the state
        // instead of toggling.
        val current = engagements[id] ?: run {
            loadEngagement(id, force = true)
            return
        }
        socialBusy = socialBusy + id
        socialErrors = socialErrors - id
        viewModelScope.launch {
            try {
                engagements = engagements + (id to api.setLike(id, !current.liked))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // The cached entry is dropped because the server outcome is unknown, which lets
                // the next load refetch it.
                engagements = engagements - id
                socialErrors = socialErrors + (id to "点赞未确认，点此重新读取")
            } finally {
                socialBusy = socialBusy - id
            }
        }
    }

    fun rememberEpisode(item: ShortEpisode) {
        // The stored id is what `retry` reads to choose `initialIndex` when the series is next
        // opened.
        preferences.edit()
            .putInt("last_episode_${item.series}", item.id)
            .putInt("last_episode_no_${item.series}", item.number)
            .apply()
        library.remember(
            ShortDrama(
                item.series,
                item.cover.ifBlank { if (item.series == initialSeries) initialCover else "" },
                episodeCount(item.series)
            )
        )
    }

    fun position(id: Int) = preferences.getInt("position_$id", 0)

    fun savePosition(id: Int, position: Int) {
        // Negative positions are stored as 0; `position` also returns 0 for an episode that was
        // never saved.
        preferences.edit().putInt("position_$id", position.coerceAtLeast(0)).apply()
    }

    private fun readCadence(): VideoAdCadence {
        // State saved on an earlier day is ignored, so the ad count restarts each day.
        if (preferences.getString("day", "") != cadenceDay) return VideoAdCadence()
        val completed = preferences.getStringSet("completed", emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
        val pending = preferences.getInt("pending", 0).coerceAtLeast(0)
        return VideoAdCadence(completed, pending)
    }
}
