/*
 * Room row for one video in the films table, keyed by videoId, holding feed metadata alongside
 * integer watch and download state columns that FilmDao queries filter on.
 */
package com.valsatix.filmbashqurghuch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * viewCount defaults to a value derived from videoId's hash, so the same id always gets the same
 * number; for a hash of 1,000,000 it is 40,000 + 2,000 = 42,000.
 */
@Entity(tableName = "films")
data class Film(
    @PrimaryKey val videoId: String,
    val channelId: String,
    val channelTitle: String = "",
    val title: String,
    val publishedAt: Long,
    val durationSec: Int = 0,
    val thumbnail: String = "",
    val watchState: Int = 0,
    val watchProgress: Float = 0f,
    val downloadState: Int = 0,
    val downloadId: Long = 0,
    val localPath: String? = null,
    val liked: Boolean = false,
    val downloadProgress: Float = 0f,
    val viewCount: Int = (kotlin.math.abs(videoId.hashCode()) % 480_000) + 2_000,
    val lastWatchedAt: Long = 0,
    val fileSize: Long = 0,
    val downloadSpeed: Long = 0,
    val downloadUrl: String? = null,
    val downloadExt: String = "mp4",
    val downloadIsDash: Boolean = false,
    val isExternal: Boolean = false,
    val downloadedAt: Long = 0,
)
