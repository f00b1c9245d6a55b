/*
 * Keeps recent search queries as one JSON array string in a private SharedPreferences file, newest
 * first. addQuery reads the current list, puts the trimmed query in front, drops case-insensitive
 * duplicates and keeps at most MAX entries before writing back.
 */
package com.valsatix.filmbashqurghuch.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Qidiruv so'rovlari tarixi (SharedPreferences, so'nggi [MAX] ta). */
class SearchHistoryStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("youtube_search_history", Context.MODE_PRIVATE)

    /**
     * Any failure while parsing the stored JSON yields an empty list instead of an exception.
     */
    fun getQueries(): List<String> = runCatching {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        List(arr.length()) { arr.getString(it) }
    }.getOrElse { emptyList() }

    fun addQuery(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // Example: with ["Cats", "dogs"], adding "cats" gives ["cats", "dogs"], so the newest
        // spelling wins.
        val next = (listOf(q) + getQueries().filterNot { it.equals(q, ignoreCase = true) })
            .take(MAX)
        val arr = JSONArray()
        next.forEach { arr.put(it) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "queries"
        const val MAX = 10
    }
}
