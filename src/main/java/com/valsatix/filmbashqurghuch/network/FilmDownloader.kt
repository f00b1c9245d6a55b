/*
 * Resolves YouTube video ids into stream URLs through the NewPipe extractor and hands downloads to
 * Android's DownloadManager. Each suspend function calls init first so NewPipe is set up once,
 * then builds a stream extractor for the watch URL, fetches the page and reads streams on the IO
 * dispatcher. listFormats turns audio and video streams into a download menu with size estimates.
 * fetchStream gathers a per-height track map, manifests, subtitles and counters into StreamInfo.
 * enqueue starts a download whose returned id queryStatus later reads back.
 */
package com.valsatix.filmbashqurghuch.network

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.valsatix.filmbashqurghuch.data.Film
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType

object FilmDownloader {

    /**
     * Volatile so the unlocked fast-path read in init sees a write made inside the lock on another
     * thread.
     */
    @Volatile private var inited = false

    /**
     * Double-checked locking: the outer check skips the lock once set, and the inner check stops
     * two threads that both passed it from initialising NewPipe twice.
     */
    fun init() {
        if (inited) return
        synchronized(this) {
            if (!inited) {
                // The flag is set only after NewPipe.init returns, so if it throws, a later call
                // tries again.
                NewPipe.init(DownloaderImpl.init(), Localization("ug", "CN"))
                inited = true
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun <T : AudioStream> preferOriginal(streams: List<T>): List<T> {
        // Keeps tracks whose type is ORIGINAL or unreadable (null or throwing), so dubbed tracks
        // drop out when an original exists.
        val originals = streams.filter { runCatching { it.audioTrackType }.getOrNull()
            .let { t -> t == null || t == AudioTrackType.ORIGINAL } }
        // Falls back to every stream when none qualify, so this filter alone never empties the
        // list.
        return originals.ifEmpty { streams }
    }

    /**
     * Rough bits per second, used only for size estimates; a height takes the first bucket it does
     * not exceed, e.g. 600 falls in the 720 bucket, giving 2,600,000.
     */
    private fun estBitrateForHeight(h: Int): Long = when {
        h <= 144  -> 120_000L
        h <= 240  -> 300_000L
        h <= 360  -> 700_000L
        h <= 480  -> 1_200_000L
        h <= 720  -> 2_600_000L
        h <= 1080 -> 4_500_000L
        h <= 1440 -> 9_000_000L
        h <= 2160 -> 18_000_000L
        else      -> 40_000_000L
    }

    // ── Format list ───────────────────────────────────────────────────────────

    data class DownloadFormat(
        val id: String,
        val label: String,
        val isAudio: Boolean,
        val height: Int,
        val estSizeBytes: Long,
        val url: String,
        val ext: String,
    ) {
        /** Formats listed from video-only streams get the "dash" id prefix. */
        val videoOnly: Boolean get() = id.startsWith("dash")
    }

    suspend fun listFormats(videoId: String): List<DownloadFormat> = withContext(Dispatchers.IO) {
        init()
        val extractor = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$videoId")
        extractor.fetchPage()
        // Zero when the length is unknown, which makes every size estimate below zero.
        val duration = runCatching { extractor.length }.getOrDefault(0L)
        val out = mutableListOf<DownloadFormat>()

        // After the ascending sort, distinctBy keeps the first stream per bitrate/48 bucket: 96
        // and 128 both give 2, so only 96 survives; negatives go to bucket 0.
        val pref = runCatching {
            preferOriginal(extractor.audioStreams.filter { it.isUrl })
        }.getOrDefault(emptyList()).sortedBy { it.averageBitrate }
            .distinctBy { (it.averageBitrate / 48).coerceAtLeast(0) }
        // Takes the three lowest distinct buckets.
        pref.take(3).forEach { s ->
            val kbps = s.averageBitrate
            val id = "a$kbps"
            // A non-positive bitrate gets a plain label with no kbps figure.
            val label = if (kbps > 0) "MP3 (${kbps}kbps)" else "MP3 ئاۋاز"
            // The bitrate is taken to be in kbps, so bytes per second is kbps * 1000 / 8. For
            // example, 128 kbps over 300 s gives 16000 * 300 = 4,800,000 bytes. The result stays 0
            // when the duration or bitrate is unknown.
            val sz = if (duration > 0 && kbps > 0) (kbps.toLong() * 1000 / 8) * duration else 0L
            out.add(DownloadFormat(id, label, true, 0, sz, s.content, "mp3"))
        }

        // A failed read gives an empty list, so one missing kind of stream does not abort the
        // listing.
        val vs = runCatching { extractor.videoStreams }.getOrDefault(emptyList())
        val vo = runCatching { extractor.videoOnlyStreams }.getOrDefault(emptyList())
        val formatsList = mutableListOf<DownloadFormat>()

        // Height is the leading digits of the resolution, e.g. "720p60" gives 720; a resolution
        // not starting with a digit is dropped, and distinctBy keeps the first stream per height.
        vs.filter { it.isUrl }.mapNotNull { s ->
            val h = s.resolution.takeWhile(Char::isDigit).toIntOrNull() ?: return@mapNotNull null
            val ext = runCatching { s.format?.suffix }.getOrNull() ?: "mp4"
            Triple(h, s.content, ext)
        }.distinctBy { it.first }.forEach { (h, url, ext) ->
            val hd = if (h >= 720) " (HD)" else ""
            // Bits per second over 8 times seconds: 720p over 300 s gives 325,000 × 300 =
            // 97,500,000 bytes.
            val sz = if (duration > 0) (estBitrateForHeight(h) / 8) * duration else 0L
            formatsList.add(DownloadFormat("v$h", "${h}p${hd}", false, h, sz, url, ext))
        }

        // Video-only mp4 streams only fill heights that no combined stream covers, and their
        // "dash" id marks them as videoOnly.
        vo.filter { it.isUrl }.mapNotNull { s ->
            val h = s.resolution.takeWhile(Char::isDigit).toIntOrNull() ?: return@mapNotNull null
            val ext = runCatching { s.format?.suffix }.getOrNull() ?: "mp4"
            if (ext != "mp4") return@mapNotNull null
            Triple(h, s.content, ext)
        }.distinctBy { it.first }.forEach { (h, url, ext) ->
            if (formatsList.none { it.height == h }) {
                val hd = if (h >= 720) " (HD)" else ""
                val sz = if (duration > 0) (estBitrateForHeight(h) / 8) * duration else 0L
                formatsList.add(DownloadFormat("dash$h", "${h}p${hd}", false, h, sz, url, ext))
            }
        }

        // Stable ascending sort, so combined and "dash" entries interleave by height.
        if (formatsList.size > 1) formatsList.sortBy { it.height }

        // Audio entries stay ahead of all video entries.
        out.addAll(formatsList)
        out
    }

    /**
     * Highest-bitrate m4a or aac URL, preferring original tracks, or null when none match; unlike
     * listFormats, extractor failures here reach the caller.
     */
    suspend fun getBestM4aAudio(videoId: String): String? = withContext(Dispatchers.IO) {
        init()
        val extractor = ServiceList.YouTube.getStreamExtractor(
            "https://www.youtube.com/watch?v=$videoId"
        )
        extractor.fetchPage()
        val streams = extractor.audioStreams
            .filter { it.isUrl && (it.format?.suffix == "m4a" || it.format?.suffix == "aac") }
        preferOriginal(streams).maxByOrNull { it.averageBitrate }?.content
    }

    // ── Stream fetch ──────────────────────────────────────────────────────────

    data class VideoTrackInfo(val url: String, val isVideoOnly: Boolean)

    /**
     * Counts of -1 mean unknown; resolutions maps height to track.
     */
    data class StreamInfo(
        val streamUrl: String?,
        val audioUrl: String?,
        val durationSec: Int,
        val subtitles: Map<String, String>,
        val resolutions: Map<Int, VideoTrackInfo> = emptyMap(),
        val hlsManifestUrl: String? = null,
        val dashManifestUrl: String? = null,
        val viewCount: Long = -1L,
        val likeCount: Long = -1L,
    )

    suspend fun fetchStream(videoId: String): StreamInfo = withContext(Dispatchers.IO) {
        init()
        val url = "https://www.youtube.com/watch?v=$videoId"
        val extractor = ServiceList.YouTube.getStreamExtractor(url)
        extractor.fetchPage()

        val resMap = linkedMapOf<Int, VideoTrackInfo>()

        // 1. Gather video-only streams (DASH). Preserve all candidates but prefer mp4 when duplicates exist.
        val voAll = runCatching { extractor.videoOnlyStreams }.getOrDefault(listOf())
        /**
         * An unknown format gives an empty suffix, which never counts as mp4 below.
         */
        val voCandidates = voAll.filter { it.isUrl }
            .mapNotNull { s ->
                val h = s.resolution.takeWhile { it.isDigit() }.toIntOrNull() ?: return@mapNotNull null
                Triple(h, s.content, s.format?.suffix ?: "")
            }
        // For each height, prefer mp4 when both mp4 and non-mp4 exist
        voCandidates.groupBy { it.first }.forEach { (h, list) ->
            val pick = list.firstOrNull { it.third == "mp4" } ?: list.first()
            // Video-only tracks win each height; map order follows the first appearance of each
            // height, not sorted order.
            resMap[h] = VideoTrackInfo(pick.second, true)
        }

        // 2. Combined video+audio streams fill heights not covered above
        runCatching { extractor.videoStreams }.getOrNull()?.forEach { s ->
            if (!s.isUrl) return@forEach
            val h = s.resolution.takeWhile(Char::isDigit).toIntOrNull() ?: return@forEach
            // Combined streams only fill heights still missing.
            if (h !in resMap) resMap[h] = VideoTrackInfo(s.content, false)
        }

        /**
         * Highest combined stream, with an unparseable height ranked as 0; null when none exist or
         * the read fails.
         */
        val streamUrl = runCatching {
            extractor.videoStreams.filter { it.isUrl }.maxByOrNull {
                it.resolution.takeWhile(Char::isDigit).toIntOrNull() ?: 0
            }?.content
        }.getOrNull()

        /**
         * Highest-bitrate audio among the preferred original tracks.
         */
        val audioUrl = runCatching {
            preferOriginal(extractor.audioStreams.filter { it.isUrl })
                .maxByOrNull { it.averageBitrate }?.content
        }.getOrNull()

        /**
         * VTT subtitles first, default ones when none come back; keyed by language tag, so a later
         * track with the same tag overwrites an earlier one.
         */
        val subtitles = runCatching {
            (runCatching { extractor.getSubtitles(MediaFormat.VTT) }.getOrNull() ?: emptyList())
                .ifEmpty { extractor.subtitlesDefault ?: emptyList() }
                .filter { it.isUrl }
                .associate { it.languageTag to it.content }
        }.getOrDefault(emptyMap())

        /**
         * Blank manifest URLs become null.
         */
        val hlsManifestUrl  = runCatching { extractor.hlsUrl }.getOrNull()?.takeIf(String::isNotBlank)
        val dashManifestUrl = runCatching { extractor.dashMpdUrl }.getOrNull()?.takeIf(String::isNotBlank)
        val durationSec     = runCatching { extractor.length.toInt() }.getOrDefault(0)
        val viewCount       = runCatching { extractor.viewCount }.getOrDefault(-1L)
        val likeCount       = runCatching { extractor.likeCount }.getOrDefault(-1L)

        StreamInfo(streamUrl, audioUrl, durationSec, subtitles, resMap,
            hlsManifestUrl, dashManifestUrl, viewCount, likeCount)
    }

    // ── DownloadManager ────────────────────────────────────────────────────────

    fun enqueue(context: Context, film: Film, streamUrl: String): Long {
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets and
        // pipe with underscores and cuts to 120 characters; the video id appended next keeps
        // same-titled films apart.
        val safeTitle = film.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)
        val fileName  = "${safeTitle}_${film.videoId}.mp4"
        val request = DownloadManager.Request(Uri.parse(streamUrl))
            .setTitle(film.title)
            .setDescription(film.channelTitle)
            .setDestinationInExternalFilesDir(
                context, Environment.DIRECTORY_MOVIES, fileName,
            )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is what queryStatus takes to find this download.
        return dm.enqueue(request)
    }

    /**
     * Returns the status code and local URI of the download's row.
     */
    fun queryStatus(context: Context, downloadId: Long): Pair<Int, String?> {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val q  = DownloadManager.Query().setFilterById(downloadId)
        dm.query(q)?.use { c ->
            if (c.moveToFirst()) {
                var statusCode = DownloadManager.STATUS_FAILED
                var localUri: String? = null
                // getColumnIndex gives -1 for an absent column, in which case the defaults above
                // are kept.
                val statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                if (statusIndex >= 0) statusCode = c.getInt(statusIndex)
                if (uriIndex >= 0) localUri = c.getString(uriIndex)

                return statusCode to localUri
            }
        }
        // An unknown id or a null cursor is reported as failed with no URI.
        return DownloadManager.STATUS_FAILED to null
    }
}
