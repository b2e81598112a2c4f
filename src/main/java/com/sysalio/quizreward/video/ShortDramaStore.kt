/*
 * Saves drama lists as JSON arrays in per-user shared preferences, under keys such as "history"
 * and "favorites". read and save each cap a list at 100 entries. toggleFavorite and remember each
 * read a list, change it through ShortDramaLibrary and save it whole.
 */
package com.sysalio.quizreward.video

import android.content.Context
import android.content.SharedPreferences
import com.sysalio.idiomguide.SessionManager
import org.json.JSONArray
import org.json.JSONObject

internal class ShortDramaStore(context: Context) {
    /**
     * The file name includes the session user id, so each user's lists stay apart.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("drama_library_${SessionManager(context).getUserId()}", Context.MODE_PRIVATE)

    /**
     * Any parse error, such as an entry without "series", yields an empty list instead of
     * throwing. Elements that are not objects are skipped.
     */
    fun read(key: String): List<ShortDrama> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ShortDrama(
                it.getString("series"),
                it.optString("cover"),
                it.optInt("count"),
                it.optString("category"),
                it.optString("completion"),
                it.optLong("latestAt")
            )
        }.take(100)
    }.getOrDefault(emptyList())

    fun save(key: String, list: List<ShortDrama>) {
        val array = JSONArray()
        list.take(100).forEach {
            array.put(
                JSONObject()
                    .put("series", it.series)
                    .put("cover", it.cover)
                    .put("count", it.count)
                    .put("category", it.category)
                    .put("completion", it.completion)
                    .put("latestAt", it.latestAt)
            )
        }
        // apply returns before the write reaches disk.
        prefs.edit().putString(key, array.toString()).apply()
    }

    fun toggleFavorite(item: ShortDrama): Boolean {
        // The item first passes through remember against history, so any blank metadata is filled
        // from the history entry. History itself is not saved here.
        val current = ShortDramaLibrary.toggle(read("favorites"), ShortDramaLibrary.remember(read("history"), item).first())
        save("favorites", current)
        // True when the series is now a favorite.
        return current.any { it.series == item.series }
    }

    fun remember(item: ShortDrama) {
        save("history", ShortDramaLibrary.remember(read("history"), item))
    }
}
