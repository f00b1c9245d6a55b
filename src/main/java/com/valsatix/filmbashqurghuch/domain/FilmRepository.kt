package com.valsatix.filmbashqurghuch.domain

import android.content.Context
import android.util.Log
import androidx.work.WorkManager
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.data.WatchState
import com.valsatix.filmbashqurghuch.network.ChannelResolver
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.util.DownloadPaths
import com.valsatix.filmbashqurghuch.worker.CheckChannelsWorker
import com.valsatix.filmbashqurghuch.worker.DownloadWorker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class FilmRepository(internal val context: Context) {

    private val db = AppDatabase.get(context)
    internal val films = db.filmDao()
    internal val channels = db.channelDao()

    // ===== Feeds =====
    val activeFilms: Flow<List<Film>> = films.observeActiveFilms()
    val allFilms: Flow<List<Film>> = films.observeAllFilms()
    val watchedFilms: Flow<List<Film>> = films.observeWatchedFilms()
    val downloads: Flow<List<Film>> = films.observeDownloads()
    val downloading: Flow<List<Film>> = films.observeDownloading()
    val downloaded: Flow<List<Film>> = films.observeDownloaded()
    val downloadingCount: Flow<Int> = films.countDownloading()
    val unwatchedCount: Flow<Int> = films.countUnwatched()
    fun filmsForChannel(channelId: String): Flow<List<Film>> = films.observeFilmsForChannel(channelId)
    val channelsFlow: Flow<List<Channel>> = channels.observeChannels()
    val likedFilms: Flow<List<Film>> = films.observeLikedFilms()
    val watchHistory: Flow<List<Film>> = films.observeWatchHistory()

    suspend fun toggleLiked(film: Film) = withContext(Dispatchers.IO) {
        films.setLiked(film.videoId, !film.liked)
    }

    suspend fun markWatchedTime(videoId: String) = withContext(Dispatchers.IO) {
        films.setLastWatchedAt(videoId, System.currentTimeMillis())
    }

    // ===== Channels =====
    suspend fun addChannelByUrl(input: String, category: String = ""): Result<Channel> = withContext(Dispatchers.IO) {
        try {
            // A UC id needs at least 20 word or dash characters after "UC".
            val channelIdRegex = Regex("youtube\\.com/channel/(UC[\\w-]{20,})")
            val pageUrl = when {
                input.startsWith("@") ->
                    "https://www.youtube.com/" + input
                input.startsWith("http") -> input
                else ->
                    "https://www.youtube.com/@" + input
            }

            // Fast path: channel_id already in URL
            val cid = channelIdRegex.find(pageUrl)?.groupValues?.get(1)
                ?: extractDirectChannelId(input)
            // No UC id was found, so the handle is resolved over the network and stored with an
            // empty uploadsPlaylistId.
            if (cid == null) {
                // Resolve the @handle via a channel search.
                val r = ChannelResolver.resolve(pageUrl)
                // The message is shown as is to the user when resolution returns nothing.
                if (r == null) return@withContext Result.failure(
                    IllegalStateException("کانال یافت نشد")
                )
                val channel = Channel(
                    channelId = r.channelId,
                    title = r.name,
                    uploadsPlaylistId = "",
                    category = category,
                    channelLogoUrl = r.avatar
                )
                channels.insertChannel(channel)
                return@withContext Result.success(channel)
            }

            // For UC... channel IDs, store a placeholder channel record
            // immediately; title and logo are filled in later.
            val channel = Channel(
                channelId = cid,
                title = cid, // placeholder; updated on next sync
                uploadsPlaylistId = "",
                category = category,
                channelLogoUrl = ""
            )
            channels.insertChannel(channel)
            Result.success(channel)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    // If the user pasted a direct channel URL or id, return the UC id directly.
    internal fun extractDirectChannelId(input: String): String? {
        // Trims the input so pasted whitespace does not block the exact-id match.
        val s = input.trim()
        if (s.matches(Regex("^UC[\\w-]{20,}$"))) return s
        val m = Regex("youtube\\.com/channel/(UC[\\w-]{20,})").find(s)
        return m?.groupValues?.getOrNull(1)
    }

    /**
     * The channel row is removed first, then all of its films by channel id.
     */
    suspend fun removeChannel(channel: Channel) = withContext(Dispatchers.IO) {
        channels.deleteChannel(channel)
        films.deleteForChannel(channel.channelId)
    }

    suspend fun refreshAll() = withContext(Dispatchers.IO) {
        // Ask the channel-check worker to run right now
        CheckChannelsWorker.runNow(context)
    }

    // ===== Watch state =====
    suspend fun markWatched(film: Film) {
        films.setWatchState(film.videoId, WatchState.WATCHED, 1f)
    }

    /**
     * Bulk-mark a set of films as watched in a single SQL statement.
     */
    suspend fun markWatchedBulk(ids: List<String>) = withContext(Dispatchers.IO) {
        // An empty list would produce "IN ()", which is invalid SQL, so it returns early.
        if (ids.isEmpty()) return@withContext
        db.openHelper.writableDatabase.execSQL(
            "UPDATE films SET watchState = ?, watchProgress = 1.0 " +
                "WHERE videoId IN (${ids.joinToString(",") { "?" }})",
            arrayOf<Any>(WatchState.WATCHED, *ids.toTypedArray())
        )
        // A raw statement bypasses Room's own writes, so the observed lists are told to refresh.
        db.invalidationTracker.refreshVersionsAsync()
    }

    suspend fun markUnwatched(film: Film) {
        films.setWatchState(film.videoId, WatchState.UNWATCHED, 0f)
    }

    suspend fun updateProgress(film: Film, progress: Float) {
        // The state is worked out from the raw progress. For example, 0.96 gives 2, 0.5 gives 1,
        // and 0.01 gives 0; only the stored progress is clamped to 0..1.
        val state = when {
            progress >= 0.95f -> WatchState.WATCHED
            progress > 0.02f -> WatchState.PARTIAL
            else -> WatchState.UNWATCHED
        }
        films.setWatchState(film.videoId, state, progress.coerceIn(0f, 1f))
    }

    // ===== Downloads =====
    /**
     * List the download formats available for a video. Returns empty when
     * none could be read.
     */
    suspend fun listFormats(videoId: String): List<FilmDownloader.DownloadFormat> =
        withContext(Dispatchers.IO) {
            // Any error from the downloader is turned into an empty list, so callers cannot tell a
            // failure from a video with no formats.
            runCatching { FilmDownloader.listFormats(videoId) }.getOrElse { emptyList() }
        }

    /**
     * Enqueue a download. `format` is the chosen stream from
     * [listFormats]; null = pick the best/first available.
     */
    suspend fun startDownload(
        film: Film,
        format: FilmDownloader.DownloadFormat? = null,
        later: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Make sure the film row exists so the download state can be stored.
        val rowId = films.insertFilm(film)
        // A non-positive id from insertFilm is taken to mean the row was already there, so the
        // existing row's metadata is overwritten with the passed film instead.
        if (rowId <= 0L) {
            // Row already existed; refresh the canonical metadata.
            films.insertOrUpdateFilm(film)
        }

        // Auto-queue: if 3 downloads are already active, this one is queued.
        val activeCount = films.countDownloading().first()
        // `later` forces queueing even when a slot is free; otherwise a film is queued only once
        // MAX_CONCURRENT_DOWNLOADS are already active.
        if (later || activeCount >= MAX_CONCURRENT_DOWNLOADS) {
            // Queued rows store the videoId in the download URL column, so promoteNextQueued later
            // passes it as the external URL just as a direct start would.
            films.setDownloadConfig(
                film.videoId,
                5,
                film.videoId,
                format?.ext ?: "mp4",
                format?.videoOnly ?: false
            )
            films.setDownloadSpeed(film.videoId, 0L)
            return@withContext Result.success(Unit)
        }

        val videoId = film.videoId
        // With no format chosen, the default is an mp4 that is not video-only.
        val ext = format?.ext ?: "mp4"
        val videoOnly = format?.videoOnly ?: false
        films.setDownloadConfig(
            videoId,
            1,
            videoId,
            ext,
            videoOnly
        )
        films.setDownloadSpeed(videoId, 0L)
        DownloadWorker.enqueue(
            appContext = context,
            filmVideoId = videoId,
            title = film.title,
            externalUrl = videoId,
            ext = ext,
            videoOnly = videoOnly
        )
        Result.success(Unit)
    }

    suspend fun startDownload(
        format: FilmDownloader.DownloadFormat?,
        film: Film,
        later: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val formatUrl = format?.url
            // A null format still records a download, with a null URL and the "mp4" extension.
            val ext = format?.ext ?: "mp4"
            // True only when the format id starts with "dash"; a null format gives false.
            val videoOnly = format?.id?.startsWith("dash") == true
            films.setDownloadProgress(film.videoId, 0f)
            films.setDownloadSpeed(film.videoId, 0L)
            // Progress, speed and size are reset before any state is written, so every path starts
            // from zero. The size is 0 when no estimate exists.
            films.setFileSize(film.videoId, format?.estSizeBytes ?: 0L)
            if (later) {
                films.setDownloadConfig(film.videoId, 4, formatUrl, ext, videoOnly)
            } else {
                // With three or more active downloads the film is only recorded, not started.
                if (films.countActiveDownloadsSync() >= MAX_CONCURRENT_DOWNLOADS) {
                    films.setDownloadConfig(film.videoId, 5, formatUrl, ext, videoOnly)
                } else {
                    films.setDownloadConfig(film.videoId, 1, formatUrl, ext, videoOnly)
                    // The worker is enqueued only after state 1 and the config are stored.
                    DownloadWorker.enqueue(context, film.videoId, film.title, formatUrl, ext, videoOnly)
                }
            }
        }.onFailure { e ->
            Log.e("FilmRepo", "startDownload failed for ${film.videoId}", e)
            // Any failure above ends in state 3 with progress back at 0, and the error is returned in
            // the Result.
            films.setDownloadState(film.videoId, 3, 0L, null)
            films.setDownloadProgress(film.videoId, 0f)
        }
    }

    /**
     * Start queued downloads while fewer than MAX_CONCURRENT_DOWNLOADS
     * are active.
     */
    suspend fun promoteNextQueued() = withContext(Dispatchers.IO) {
        // Each pass sets one queued film to state 1, which raises the active count. The loop stops
        // when the cap is reached or nothing is queued, so it starts at most the number of free
        // slots.
        while (true) {
            val activeCount = films.countDownloading().first()
            if (activeCount >= MAX_CONCURRENT_DOWNLOADS) break
            val next = films.getNextQueued() ?: break
            films.setDownloadSpeed(next.videoId, 0L)
            // Reuses the format settings saved when the film was queued, so the worker gets the
            // same ext and video-only flag the user chose.
            films.setDownloadConfig(
                next.videoId,
                1,
                next.downloadUrl,
                next.downloadExt,
                next.downloadIsDash
            )
            DownloadWorker.enqueue(
                appContext = context,
                filmVideoId = next.videoId,
                title = next.title,
                externalUrl = next.downloadUrl,
                ext = next.downloadExt,
                videoOnly = next.downloadIsDash
            )
        }
    }

    /** Mark a download as done. */
    suspend fun markDownloadDone(videoId: String, localPath: String?) {
        // The path may be null. Progress is forced to 1 regardless of the last reported value.
        films.setDownloadState(videoId, 2, 0L, localPath)
        films.setDownloadProgress(videoId, 1f)
        films.setDownloadedAt(videoId, System.currentTimeMillis())
    }

    /** Mark a download as failed. */
    suspend fun markDownloadFailed(videoId: String) {
        // Progress is reset to 0 and the local path is cleared.
        films.setDownloadState(videoId, 3, 0L, null)
        films.setDownloadProgress(videoId, 0f)
    }

    /** Get a film by its ID. */
    suspend fun getFilm(id: String): Film? = films.getById(id)

    /**
     * Ensure a film row exists in the DB.
     * Returns the result of the insert.
     */
    suspend fun ensureFilmExists(film: Film): Long = withContext(Dispatchers.IO) {
        films.insertFilm(film)
    }

    /** Pause an in-progress download: cancel worker, set state to paused. */
    suspend fun pauseDownload(film: Film) = withContext(Dispatchers.IO) {
        // The unique work name must match the one DownloadWorker.enqueue uses, or the running
        // worker is not cancelled.
        WorkManager.getInstance(context)
            .cancelUniqueWork("download_${film.videoId}")
        // The state leaves the active set before promoteNextQueued runs, so the freed slot is
        // counted as free.
        films.setDownloadState(film.videoId, 4, 0L, null)
        films.setDownloadSpeed(film.videoId, 0L)
        // Promote the next queued download now that this slot is free.
        promoteNextQueued()
    }

    /** Resume a paused download: re-enqueue with saved config, or queue if cap reached. */
    suspend fun resumeDownload(film: Film) = withContext(Dispatchers.IO) {
        films.setDownloadSpeed(film.videoId, 0L)
        // Progress is capped at 0.99, so a resumed download never shows as complete until
        // markDownloadDone sets it to 1.
        films.setDownloadProgress(
            film.videoId,
            film.downloadProgress.coerceIn(0f, 0.99f)
        )
        // If three others are active, queue this one instead of starting it now.
        val activeCount = films.countDownloading().first()
        // Resume uses the same cap as a fresh start. Over the cap, the film keeps its saved config
        // and waits in state 5.
        if (activeCount >= MAX_CONCURRENT_DOWNLOADS) {
            films.setDownloadConfig(
                film.videoId, 5,
                film.downloadUrl, film.downloadExt, film.downloadIsDash
            )
        } else {
            films.setDownloadConfig(
                film.videoId, 1,
                film.downloadUrl, film.downloadExt, film.downloadIsDash
            )
            DownloadWorker.enqueue(
                appContext = context,
                filmVideoId = film.videoId,
                title = film.title,
                externalUrl = film.downloadUrl,
                ext = film.downloadExt,
                videoOnly = film.downloadIsDash
            )
        }
    }

    /** Delete a download: cancel worker, delete file, clear DB state. */
    suspend fun deleteDownload(film: Film) = withContext(Dispatchers.IO) {
        // Cancel the worker with the correct unique name
        WorkManager.getInstance(context)
            .cancelUniqueWork("download_${film.videoId}")

        // Delete the local file
        film.localPath?.let { path ->
            try {
                File(path).delete()
            } catch (e: Exception) {
                Log.e("FilmRepo", "Failed to delete file: $path", e)
            }
        }

        // Also try the current and legacy names and temp files
        val safe = film.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        // Each deletion is attempted on its own, so a missing or locked file does not stop the DB
        // reset below.
        try { DownloadPaths.outputFile(
            context, safe, film.videoId, film.downloadExt
        ).delete() } catch (_: Throwable) {}
        try { DownloadPaths.legacyFile(
            context, safe, film.videoId, film.downloadExt
        ).delete() } catch (_: Throwable) {}
        // Also try temp files in cacheDir
        try { File(context.cacheDir, "temp_v_${film.videoId}.mp4").delete() } catch (_: Throwable) {}
        try { File(context.cacheDir, "temp_a_${film.videoId}.m4a").delete() } catch (_: Throwable) {}

        // Clear DB state
        films.setDownloadState(film.videoId, 0, 0L, null)
        films.setDownloadProgress(film.videoId, 0f)
        films.setDownloadSpeed(film.videoId, 0L)
        films.setFileSize(film.videoId, 0L)
        films.setDownloadConfig(film.videoId, 0, null, "mp4", false)

        // Freed a slot — promote the next queued download.
        promoteNextQueued()
    }

    /** Synchronous query for downloaded films. */
    fun getDownloadedSync(): List<Film> = films.getDownloadedSync()

    /**
     * Delete files and reset DB state for many downloads at once.
     */
    suspend fun deleteDownloads(filmsList: List<Film>) = withContext(Dispatchers.IO) {
        val wm = WorkManager.getInstance(context)
        val cacheDir = context.cacheDir
        // Every per-film step is wrapped, so one failing film does not stop cleanup of the rest.
        for (film in filmsList) {
            // Cancel worker
            runCatching { wm.cancelUniqueWork("download_${film.videoId}") }
            // Delete local file
            runCatching { film.localPath?.let { File(it).delete() } }
            // Also try current and legacy filenames
            runCatching {
                val safe = film.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
                DownloadPaths.outputFile(
                    context, safe, film.videoId, film.downloadExt
                ).delete()
                DownloadPaths.legacyFile(
                    context, safe, film.videoId, film.downloadExt
                ).delete()
            }
            // Delete any stray temp files a worker may have left
            runCatching { File(cacheDir, "temp_v_${film.videoId}.mp4").delete() }
            runCatching { File(cacheDir, "temp_a_${film.videoId}.m4a").delete() }
            // Reset the download columns in one update
            films.resetDownloadState(film.videoId)
        }
    }

    /** Persist the film's duration. */
    suspend fun updateDuration(videoId: String, duration: Int) = withContext(Dispatchers.IO) {
        films.setDuration(videoId, duration)
    }

    companion object {
        /**
         * This cap limits the downloads started by startDownload, resumeDownload and
         * promoteNextQueued.
         */
        const val MAX_CONCURRENT_DOWNLOADS = 3
    }
}
