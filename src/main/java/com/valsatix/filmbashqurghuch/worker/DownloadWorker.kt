package com.valsatix.filmbashqurghuch.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.util.DownloadPaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.mp4parser.muxer.Edit
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.WrappingTrack
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * Downloads one film into [DownloadPaths.outputFile]. A video-only stream is fetched with its
 * best m4a audio into cacheDir temp files and joined into the output MP4.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val films = AppDatabase.get(context).filmDao()

    override suspend fun doWork(): Result {
        val videoId = inputData.getString(KEY_VIDEO_ID) ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE).orEmpty()
        val ext = inputData.getString(KEY_EXT) ?: "mp4"
        val videoOnly = inputData.getBoolean(KEY_VIDEO_ONLY, false)
        val repo = FilmRepository(applicationContext)
        val tempV = File(applicationContext.cacheDir, "temp_v_$videoId.mp4")
        val tempA = File(applicationContext.cacheDir, "temp_a_$videoId.m4a")
        try {
            // Same name as FilmRepository.deleteDownload, so delete finds the file.
            val safe = title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
            val out = DownloadPaths.outputFile(applicationContext, safe, videoId, ext)
            val url = resolveUrl(videoId, inputData.getString(KEY_URL), ext, videoOnly)
            if (videoOnly) {
                val audioUrl = FilmDownloader.getBestM4aAudio(videoId)
                    ?: throw IOException("no m4a audio for $videoId")
                fetch(url, tempV, videoId, 0f, 0.8f, 0L)
                fetch(audioUrl, tempA, videoId, 0.8f, 1f, tempV.length())
                withContext(Dispatchers.IO) { mux(tempV, tempA, out) }
            } else {
                fetch(url, out, videoId, 0f, 1f, 0L)
            }
            if (isStopped) throw CancellationException("stopped")
            films.setFileSize(videoId, out.length())
            repo.markDownloadDone(videoId, out.absolutePath)
        } catch (e: Throwable) {
            // Paused or deleted: the repository has already set the state.
            if (e is CancellationException) throw e
            if (isStopped) return Result.failure()
            Log.e("DownloadWorker", "download failed for $videoId", e)
            repo.markDownloadFailed(videoId)
            repo.promoteNextQueued()
            return Result.failure()
        } finally {
            tempV.delete()
            tempA.delete()
        }
        repo.promoteNextQueued()
        return Result.success()
    }

    /** [external] is a stream URL, or the video id (or null) to pick a format for. */
    private suspend fun resolveUrl(videoId: String, external: String?, ext: String, videoOnly: Boolean): String {
        if (external != null && external.startsWith("http")) return external
        // Audio and video formats come sorted from lowest to highest, so the last one is the best.
        val formats = FilmDownloader.listFormats(videoId)
        val pick = when {
            ext == "mp3" || ext == "m4a" -> formats.lastOrNull { it.isAudio }
            videoOnly -> formats.lastOrNull { it.videoOnly }
            else -> formats.lastOrNull { !it.isAudio && !it.videoOnly }
        }
        return pick?.url ?: throw IOException("no $ext format for $videoId")
    }

    /** Streams [url] into [dest], storing progress (from..to), speed and size every 250 ms. */
    private suspend fun fetch(
        url: String, dest: File, videoId: String, from: Float, to: Float, sizeBase: Long
    ) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
            val body = resp.body ?: throw IOException("empty body for $url")
            val total = body.contentLength()
            if (total > 0) films.setFileSize(videoId, sizeBase + total)
            dest.parentFile?.mkdirs()
            val buf = ByteArray(64 * 1024)
            var done = 0L
            var lastDone = 0L
            var lastAt = System.currentTimeMillis()
            body.byteStream().use { input ->
                FileOutputStream(dest).use { output ->
                    while (true) {
                        if (isStopped) throw CancellationException("stopped")
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        if (now - lastAt >= 250) {
                            films.setDownloadSpeed(videoId, (done - lastDone) * 1000 / (now - lastAt))
                            if (total > 0) films.setDownloadProgress(videoId, from + (to - from) * done / total)
                            lastDone = done
                            lastAt = now
                        }
                    }
                }
            }
        }
    }

    private fun mux(video: File, audio: File, out: File) {
        // mp4parser rewrites source edit lists wrongly, so they are dropped.
        fun noEdits(t: Track) = object : WrappingTrack(t) {
            override fun getEdits(): List<Edit> = emptyList()
        }
        val v = MovieCreator.build(video.absolutePath)
        val a = MovieCreator.build(audio.absolutePath)
        val movie = Movie()
        movie.addTrack(noEdits(v.tracks.first { it.handler == "vide" }))
        movie.addTrack(noEdits(a.tracks.first { it.handler == "soun" }))
        out.parentFile?.mkdirs()
        try {
            FileOutputStream(out).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
        } finally {
            (v.tracks + a.tracks).forEach { runCatching { it.close() } }
        }
    }

    companion object {
        private const val KEY_VIDEO_ID = "videoId"
        private const val KEY_TITLE = "title"
        private const val KEY_URL = "externalUrl"
        private const val KEY_EXT = "ext"
        private const val KEY_VIDEO_ONLY = "videoOnly"

        private val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /** Unique work `download_<videoId>`, the name pauseDownload and deleteDownload cancel. */
        fun enqueue(
            appContext: Context,
            filmVideoId: String,
            title: String,
            externalUrl: String?,
            ext: String,
            videoOnly: Boolean
        ) {
            val request = OneTimeWorkRequestBuilder<DownloadWorker>()
                .setInputData(
                    workDataOf(
                        KEY_VIDEO_ID to filmVideoId,
                        KEY_TITLE to title,
                        KEY_URL to externalUrl,
                        KEY_EXT to ext,
                        KEY_VIDEO_ONLY to videoOnly
                    )
                )
                .build()
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork("download_$filmVideoId", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
