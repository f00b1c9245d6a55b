/*
 * Room access to the films table, where Flow queries re-emit whenever the table changes and
 * suspend functions do one-shot reads or narrow column updates keyed by videoId. Download progress
 * is tracked by downloadState codes: 0 is none, 1 is downloading, 2 is downloaded, 5 is queued,
 * and 1, 3 and 4 together form the active set. Watch status uses the WatchState codes. Most
 * updates write only their own columns, so feed refreshes, watch tracking and download tracking do
 * not overwrite each other.
 */
package com.valsatix.filmbashqurghuch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FilmDao {

    @Query("SELECT * FROM films ORDER BY publishedAt DESC")
    fun observeAllFilms(): Flow<List<Film>>

    @Query("SELECT * FROM films WHERE channelId = :channelId ORDER BY publishedAt DESC")
    fun observeFilmsForChannel(channelId: String): Flow<List<Film>>

    /**
     * Only downloaded films (state 2) that are UNWATCHED count; partly watched ones are excluded.
     */
    @Query("SELECT COUNT(*) FROM films WHERE watchState = 0 AND downloadState = 2")
    fun countUnwatched(): Flow<Int>

    /**
     * The lowest rowid with state 5 (queued) is returned, which makes the queue first-in,
     * first-out. It returns null when nothing is queued.
     */
    @Query("SELECT * FROM films WHERE downloadState = 5 ORDER BY rowid ASC LIMIT 1")
    suspend fun getNextQueued(): Film?

    @Query("SELECT COUNT(*) FROM films WHERE downloadState = 1")
    fun countDownloading(): Flow<Int>

    /**
     * A film appears if it is downloading or not fully watched, so a watched film that is still
     * downloading is included.
     */
    @Query("SELECT * FROM films WHERE downloadState = 1 OR watchState < 2 ORDER BY publishedAt DESC")
    fun observeActiveFilms(): Flow<List<Film>>

    @Query("SELECT * FROM films WHERE watchState = 2 ORDER BY publishedAt DESC")
    fun observeWatchedFilms(): Flow<List<Film>>

    /**
     * Same query as observeWatchedFilms; it is ordered by publishedAt, not lastWatchedAt.
     */
    @Query("SELECT * FROM films WHERE watchState = 2 ORDER BY publishedAt DESC")
    fun observeWatchHistory(): Flow<List<Film>>

    /**
     * Any nonzero state counts here, including queued (5).
     */
    @Query("SELECT * FROM films WHERE downloadState > 0 ORDER BY publishedAt DESC")
    fun observeDownloads(): Flow<List<Film>>

    @Query("SELECT * FROM films WHERE downloadState = 2 ORDER BY publishedAt DESC")
    fun observeDownloaded(): Flow<List<Film>>

    /**
     * Queued films (5) are left out; this is the same set countActiveDownloadsSync counts.
     */
    @Query("SELECT * FROM films WHERE downloadState IN (1, 3, 4) ORDER BY publishedAt DESC")
    fun observeDownloading(): Flow<List<Film>>

    @Query("SELECT * FROM films WHERE liked = 1 ORDER BY publishedAt DESC")
    fun observeLikedFilms(): Flow<List<Film>>

    /**
     * Not suspend and not a Flow, so Room requires calling it off the main thread.
     */
    @Query("SELECT * FROM films WHERE downloadState = 2 AND localPath IS NOT NULL")
    fun getDownloadedSync(): List<Film>

    /**
     * On an existing videoId this returns -1 and leaves the stored row, with its watch and
     * download columns, unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFilm(film: Film): Long

    /**
     * Returns one rowid per input in order, with -1 for each film skipped because its videoId
     * already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFilms(films: List<Film>): List<Long>

    /**
     * Touches only feed metadata, so watch, like and download columns survive a refresh; it does
     * nothing for an unknown id.
     */
    @Query("UPDATE films SET channelTitle = :chTitle, title = :title, publishedAt = :pub, thumbnail = :thumb WHERE videoId = :id")
    suspend fun updateRssFields(id: String, title: String, pub: Long, thumb: String, chTitle: String)

    /**
     * REPLACE deletes the old row and inserts a new one, so every column comes from the passed
     * object and the film gets a new rowid, which moves it to the back of getNextQueued's order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(film: Film)

    /** Updates the existing row in place (no delete), or inserts it when missing. */
    @Upsert
    suspend fun insertOrUpdateFilm(film: Film)

    @Query("UPDATE films SET watchState = :state, watchProgress = :progress WHERE videoId = :id")
    suspend fun setWatchState(id: String, state: Int, progress: Float)

    @Query("UPDATE films SET lastWatchedAt = :timestamp WHERE videoId = :id")
    suspend fun setLastWatchedAt(id: String, timestamp: Long)

    @Query("UPDATE films SET durationSec = :duration WHERE videoId = :id")
    suspend fun setDuration(id: String, duration: Int)

    @Query("UPDATE films SET liked = :liked WHERE videoId = :id")
    suspend fun setLiked(id: String, liked: Boolean)

    /**
     * downloadId and path default to 0 and null, so passing only id and state clears any earlier
     * id and localPath.
     */
    @Query("UPDATE films SET downloadState = :state, downloadId = :downloadId, localPath = :path WHERE videoId = :id")
    suspend fun setDownloadState(id: String, state: Int, downloadId: Long = 0, path: String? = null)

    @Query("UPDATE films SET downloadProgress = :progress WHERE videoId = :id")
    suspend fun setDownloadProgress(id: String, progress: Float)

    /**
     * The source url and the new state are written in one statement.
     */
    @Query("UPDATE films SET downloadUrl = :url, downloadExt = :ext, downloadIsDash = :isDash, downloadState = :state WHERE videoId = :id")
    suspend fun setDownloadConfig(id: String, state: Int, url: String?, ext: String, isDash: Boolean)

    @Query("UPDATE films SET downloadSpeed = :speed WHERE videoId = :id")
    suspend fun setDownloadSpeed(id: String, speed: Long)

    @Query("UPDATE films SET fileSize = :size WHERE videoId = :id")
    suspend fun setFileSize(id: String, size: Long)

    @Query("UPDATE films SET downloadedAt = :timestamp WHERE videoId = :id")
    suspend fun setDownloadedAt(id: String, timestamp: Long)

    /** Clears every download column of one film, so it reads as never downloaded. */
    @Query("UPDATE films SET downloadState = 0, downloadId = 0, localPath = NULL, downloadProgress = 0, downloadSpeed = 0, fileSize = 0, downloadUrl = NULL, downloadExt = 'mp4', downloadIsDash = 0, downloadedAt = 0 WHERE videoId = :id")
    suspend fun resetDownloadState(id: String)

    @Query("SELECT COUNT(*) FROM films WHERE downloadState IN (1, 3, 4)")
    suspend fun countActiveDownloadsSync(): Int

    @Query("SELECT * FROM films WHERE videoId = :id")
    suspend fun getById(id: String): Film?

    @Query("DELETE FROM films WHERE videoId IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Only watchState changes; watchProgress keeps its earlier value.
     */
    @Query("UPDATE films SET watchState = 2 WHERE videoId IN (:ids)")
    suspend fun markWatchedBulk(ids: List<String>)

    /**
     * Removes the rows whatever their download state; files at localPath are not deleted by this
     * query.
     */
    @Query("DELETE FROM films WHERE channelId = :channelId")
    suspend fun deleteForChannel(channelId: String)
}
