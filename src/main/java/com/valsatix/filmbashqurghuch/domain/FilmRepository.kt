package com.valsatix.filmbashqurghuch.domain

import android.util.Log
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.worker.DownloadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FilmRepository.startDownload(
    format: FilmDownloader.DownloadFormat?,
    film: Film,
    later: Boolean
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val formatUrl = format?.url
        // A null format still records a download, with a null URL and the "mp4" extension.
        val ext = format?.ext ?: "mp4"
        // True only when the format id starts with "dash"; a null format gives false.
        val isHls = format?.id?.startsWith("dash") == true
        films.setDownloadProgress(film.videoId, 0f)
        films.setDownloadSpeed(film.videoId, 0L)
        // Progress, speed and size are reset before any state is written, so every path starts
        // from zero. The size is 0 when no estimate exists.
        films.setFileSize(film.videoId, format?.estSizeBytes ?: 0L)
        if (later) {
            films.setDownloadConfig(film.videoId, 4, formatUrl, ext, isHls)
        } else {
            // With three or more active downloads the film is only recorded, not started.
            if (films.countActiveDownloadsSync() >= 3) {
                films.setDownloadConfig(film.videoId, 5, formatUrl, ext, isHls)
            } else {
                films.setDownloadConfig(film.videoId, 1, formatUrl, ext, isHls)
                // The worker is enqueued only after state 1 and the config are stored.
                DownloadWorker.enqueue(context, film.videoId, film.title, formatUrl, ext, isHls)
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
