package com.valsatix.filmbashqurghuch.util

import android.content.Context
import com.valsatix.filmbashqurghuch.R

/**
 * Short view count: 950 -> "950", 12_300 -> "12.3K", 4_500_000 -> "4.5M". The decimal is cut,
 * not rounded, so 999_999 stays "999.9K" rather than turning into "1000K".
 */
fun formatViews(count: Int): String {
    val (unit, suffix) = when {
        count >= 1_000_000_000 -> 1_000_000_000 to "B"
        count >= 1_000_000 -> 1_000_000 to "M"
        count >= 1_000 -> 1_000 to "K"
        else -> return count.toString()
    }
    val tenths = count / (unit / 10)
    val whole = tenths / 10
    val decimal = tenths % 10
    return if (decimal == 0) "$whole$suffix" else "$whole.$decimal$suffix"
}

/** "5 minutes ago", "3 days ago" and so on in the app's language; a time in the future reads as just now. */
fun timeAgo(context: Context, epochMillis: Long): String {
    val res = context.resources
    val minutes = (System.currentTimeMillis() - epochMillis) / 60_000
    val hours = minutes / 60
    val days = hours / 24
    fun plural(id: Int, n: Long) = res.getQuantityString(id, n.toInt(), n.toInt())
    return when {
        minutes < 1 -> res.getString(R.string.time_just_now)
        hours < 1 -> plural(R.plurals.time_minutes_ago, minutes)
        days < 1 -> plural(R.plurals.time_hours_ago, hours)
        days < 7 -> plural(R.plurals.time_days_ago, days)
        days < 30 -> plural(R.plurals.time_weeks_ago, days / 7)
        days < 365 -> plural(R.plurals.time_months_ago, days / 30)
        else -> plural(R.plurals.time_years_ago, days / 365)
    }
}
