package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import java.util.Calendar

/** The chips of Home's filter row; no filter (null) shows every film. */
enum class HomeFilter { THIS_WEEK, YESTERDAY, TODAY }

/**
 * The films published in the filter's period, in the given order. Days start at local midnight:
 * TODAY from today's midnight, YESTERDAY the day before it, THIS_WEEK the last seven days.
 */
internal fun List<Film>.filteredBy(filter: HomeFilter?, now: Long = System.currentTimeMillis()): List<Film> {
    if (filter == null) return this
    val midnight = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val today = midnight.timeInMillis
    // Calendar steps back one calendar day, so a day with a clock change still ends at midnight.
    val yesterday = midnight.apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
    val weekAgo = now - 7L * 24 * 60 * 60 * 1000
    return filter { film ->
        when (filter) {
            HomeFilter.TODAY -> film.publishedAt >= today
            HomeFilter.YESTERDAY -> film.publishedAt >= yesterday && film.publishedAt < today
            HomeFilter.THIS_WEEK -> film.publishedAt >= weekAgo
        }
    }
}
