/*
 * Fetches short-video feed, drama catalog, series episodes and like state from a JSON service, and
 * turns each response into page, episode and engagement models. Every public call goes through
 * request, which runs on the IO dispatcher, sends the stored session token and tries each
 * configured base URL in order until one returns a usable payload. A payload is usable only when
 * its code field is 1 and it has a data object. The parsers then read that data object with
 * lenient defaults, dropping rows that lack required fields.
 */
package com.sysalio.quizreward.video

import android.content.Context
import com.sysalio.idiomguide.AppConfig
import com.sysalio.idiomguide.SessionManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ShortVideoApi(context: Context) {
    private val session = SessionManager(context.applicationContext)

    /**
     * When the server omits next_page, the next page defaults to page + 1, so page 3 yields 4;
     * has_more defaults to false, which stops paging.
     */
    suspend fun feed(page: Int): ShortVideoPage {
        val json = get("/api/shortvideo/feed?page=$page")
        return ShortVideoPage(
            config = config(json),
            items = items(json.optJSONArray("items")),
            nextPage = json.optInt("next_page", page + 1),
            hasMore = json.optBoolean("has_more", false)
        )
    }

    /**
     * Each filter value is URL-encoded as UTF-8 before it is put in the query, so an empty default
     * is sent as an empty parameter rather than left out.
     */
    suspend fun catalog(page: Int, keyword: String, category: String = "", completion: String = "", sort: String = "latest"): ShortDramaPage {
        val key = URLEncoder.encode(keyword, "UTF-8")
        val cat = URLEncoder.encode(category, "UTF-8")
        val status = URLEncoder.encode(completion, "UTF-8")
        val order = URLEncoder.encode(sort, "UTF-8")
        val json = get("/api/shortvideo/catalog?page=$page&keyword=$key&category=$cat&completion=$status&sort=$order")
        val rows = json.optJSONArray("items")
        val items = buildList {
            if (rows != null) for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                val title = row.optString("series_title").trim()
                // Rows whose trimmed series_title is blank are skipped; every other field falls
                // back to the optX default, such as 0 or an empty string, when it is missing.
                if (title.isNotBlank()) add(ShortDrama(title, row.optString("cover_url"), row.optInt("episode_count"), row.optString("category"), row.optString("completion"), row.optLong("latest_at")))
            }
        }
        val categories = json.optJSONArray("categories")
        return ShortDramaPage(
            enabled = config(json).enabled,
            items = items,
            nextPage = json.optInt("next_page", page + 1),
            hasMore = json.optBoolean("has_more", false),
            categories = if (categories == null) emptyList() else (0 until categories.length()).map { categories.optString(it).trim() }.filter { it.isNotBlank() }.distinct(),
            filtersEnabled = json.optBoolean("filters_enabled", false)
        )
    }

    /**
     * Reads the same episodes endpoint as episodes, but keeps the config and reports a single page
     * with no more to load.
     */
    suspend fun seriesPage(series: String): ShortVideoPage {
        val encoded = URLEncoder.encode(series, "UTF-8")
        val json = get("/api/shortvideo/episodes?series=$encoded")
        return ShortVideoPage(config = config(json), items = items(json.optJSONArray("items")), nextPage = 1, hasMore = false)
    }

    private fun config(json: JSONObject): ShortVideoConfig {
        val data = json.optJSONObject("config") ?: JSONObject()
        return ShortVideoConfig(
            enabled = data.optBoolean("enabled", true),
            adsEnabled = data.optBoolean("ads_enabled", false),
            interval = data.optInt("ad_interval", 3).coerceIn(1, 50),
            placementId = data.optString("feed_placement_id").trim(),
            socialEnabled = data.optBoolean("social_enabled", false)
        )
    }

    suspend fun episodes(series: String): List<ShortEpisode> {
        val encoded = URLEncoder.encode(series, "UTF-8")
        return items(get("/api/shortvideo/episodes?series=$encoded").optJSONArray("items"))
    }

    private fun items(rows: JSONArray?): List<ShortEpisode> = buildList {
        if (rows != null) for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val url = row.optString("video_url")
            if (url.startsWith("https://", true) && row.optInt("id") > 0) {
                add(ShortEpisode(row.optInt("id"), row.optString("series_title"), row.optString("title"), row.optInt("episode_no"), url, row.optString("cover_url")))
            }
        }
    }

    suspend fun engagement(id: Int): EpisodeEngagement {
        return engagement(get("/api/shortvideo/engagement?episode_id=$id"), id)
    }

    suspend fun setLike(id: Int, liked: Boolean): EpisodeEngagement {
        val body = "episode_id=$id&liked=${if (liked) 1 else 0}"
        return engagement(request("/api/shortvideo/like", body), id)
    }

    private fun engagement(json: JSONObject, requestedId: Int): EpisodeEngagement {
        // Rejects a reply for a different episode, or one missing either key, so a stale or
        // partial answer never overwrites the shown like state.
        if (json.optInt("episode_id") != requestedId || !json.has("like_count") || !json.has("liked")) throw IOException("点赞数据格式错误")
        return EpisodeEngagement(
            episodeId = requestedId,
            liked = json.optBoolean("liked"),
            count = json.optInt("like_count").coerceAtLeast(0)
        )
    }

    /**
     * Passing no body makes request send a plain GET.
     */
    private suspend fun get(path: String): JSONObject = request(path)

    private suspend fun request(path: String, body: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val token = session.getToken()!!
        // A blank token fails at once, before any network call is made.
        if (token.isBlank()) throw IOException("登录已过期，请返回登录")
        var lastError: Exception? = null
        // Tries each base URL in turn; the last error is reported if all fail.
        for (base in AppConfig.API_BASE_URLS) {
            // Checks for cancellation before each new connection, so a cancelled caller does not
            // start the next attempt.
            ensureActive()
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("token", token)
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // A non-2xx status is thrown here and caught below, so the loop moves on to the
                // next base URL.
                if (connection.responseCode !in 200..299) throw IOException("视频服务暂时不可用")
                val text = connection.inputStream.bufferedReader().use { reader ->
                    val builder = StringBuilder()
                    val buffer = CharArray(4096)
                    while (true) {
                        val count = reader.read(buffer)
                        if (count < 0) break
                        builder.append(buffer, 0, count)
                        // Stops reading once more than 2,000,000 characters have been buffered, so
                        // an oversized body cannot exhaust memory.
                        if (builder.length > 2_000_000) throw IOException("视频列表过大")
                    }
                    builder.toString()
                }
                val json = JSONObject(text)
                // Business failures also count as errors, so the server's msg becomes the final
                // message if no other base URL succeeds.
                if (json.optInt("code") != 1) throw IOException(json.optString("msg", "视频列表加载失败"))
                return@withContext json.optJSONObject("data") ?: throw IOException("视频列表为空")
            } catch (error: Exception) {
                lastError = error
                // A failed attempt is recorded first, then cancellation is rethrown rather than
                // treated as one more connection error.
                ensureActive()
            } finally {
                // Runs after the early return too, so a successful connection is also closed.
                connection.disconnect()
            }
        }
        // The message comes from the last failure only; the fallback text is used only when the
        // URL list is empty.
        throw IOException(lastError?.message ?: "网络异常，请稍后重试")
    }
}
