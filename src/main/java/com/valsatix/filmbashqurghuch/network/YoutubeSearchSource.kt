package com.valsatix.filmbashqurghuch.network

import com.valsatix.filmbashqurghuch.data.Film
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * YouTube video search via NewPipe Extractor (no API key) → [Film].
 *
 * NewPipe's [SearchInfo] returns typed stream items with uploader URL (channel id),
 * view count, thumbnails and upload date, plus a pagination [Page].
 *
 * Results whose title + channel match the explicit keyword block are dropped here.
 */
object YoutubeSearchSource {

    /** A search page of films + the next-page cursor (null = no more). */
    data class SearchPage(val films: List<Film>, val nextPage: Page?)

    private val VIDEO_ID_REGEX =
        Regex("""(?:[?&]v=|youtu\.be/|/shorts/|/embed/)([\w-]{11})""")
    /**
     * Matches only "UC" channel ids of at least 22 characters. An uploader URL without one gives
     * an empty channelId.
     */
    private val UC_REGEX = Regex("""(UC[\w-]{20,})""")

    // Explicit/NSFW keyword block: every result's title + channel is checked against
    // these case-insensitive patterns, and matching results are dropped.
    private val EXPLICIT_KEYWORDS = listOf(
        "porn", "pornhub", "xxx", "xnxx", "xvideos",
        "sex tape", "sextape", "nude", "naked",
        "nsfw", "onlyfans", "erotic", "erotica", "hentai", "18\\+",
        "camgirl", "webcam sex", "adult video", "adult film",
        "秘密av", "成人影片", "色情", "做爱",
        "seks video", "yetişkin film",
        "porno", "çıplak",
        "جالاپ", "ناخشا",
        "nahxa"
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    private fun isExplicit(title: String, channelTitle: String): Boolean {
        // Title and channel are joined with a space, so a phrase such as "sex tape" also matches
        // when it is split across the two fields.
        val text = "$title $channelTitle"
        return EXPLICIT_KEYWORDS.any { it.containsMatchIn(text) }
    }

    /** video id if `input` is a youtube watch/shorts/embed/youtu.be URL or a bare id, else null. */
    fun extractVideoId(input: String): String? {
        val t = input.trim()
        // URL forms are tried first, so an id inside a longer URL wins over the bare-id check.
        VIDEO_ID_REGEX.find(t)?.groupValues?.getOrNull(1)?.let { return it }
        // This is anchored, so the whole trimmed input must be exactly 11 id characters. Anything
        // else returns null.
        return Regex("^[\\w-]{11}$").find(t)?.value
    }

    /**
     * Full single-video metadata via NewPipe. Throws on extraction failure.
     */
    suspend fun fetchVideoMeta(videoId: String): Film = withContext(Dispatchers.IO) {
        // The downloader must be set up before the extractor makes any request.
        FilmDownloader.init()
        val ex = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$videoId")
        ex.fetchPage()
        // Each extractor getter is wrapped on its own, so one failing field falls back to a
        // default instead of failing the whole call.
        val channelId = runCatching { ex.uploaderUrl }.getOrNull()
            ?.let { UC_REGEX.find(it)?.groupValues?.getOrNull(1) } ?: ""
        Film(
            videoId = videoId,
            channelId = channelId,
            channelTitle = runCatching { ex.uploaderName }.getOrNull() ?: "",
            title = runCatching { ex.name }.getOrNull()?.ifBlank { null } ?: "YouTube $videoId",
            publishedAt = runCatching { ex.uploadDate?.offsetDateTime()?.toInstant()?.toEpochMilli() }
                .getOrNull() ?: System.currentTimeMillis(),
            durationSec = runCatching { ex.length.toInt() }.getOrDefault(0).coerceAtLeast(0),
            thumbnail = runCatching {
                // Takes the widest thumbnail. An empty list gives null, which selects the
                // hqdefault URL.
                ex.thumbnails.maxByOrNull { it.width }?.url
            }.getOrNull() ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
        )
    }

    /**
     * Search YouTube VIDEOS. `page == null` → first page; pass the previous
     * [SearchPage.nextPage] for more. Returns deduped films plus the next-page cursor.
     */
    suspend fun search(query: String, page: Page? = null): SearchPage =
        withContext(Dispatchers.IO) {
            // This must run first because the page-2 path also reaches NewPipe.
            FilmDownloader.init() // must run before any NewPipe call
            val service = ServiceList.YouTube
            // YouTube video-content filter id is "videos".
            val qh = service.searchQHFactory.fromQuery(
                query, listOf("videos"), "",
            )
            val items: List<InfoItem>
            val next: Page?
            if (page == null) {
                val info = SearchInfo.getInfo(service, qh)
                items = info.relatedItems
                next = info.nextPage
            } else {
                // The cursor is only valid with the same query handler that produced the first
                // page.
                val more = SearchInfo.getMoreItems(service, qh, page)
                items = more.items
                next = more.nextPage
            }
            // Deduplication covers this page only. The same video can still come back on a later
            // page.
            SearchPage(
                films = items.filterIsInstance<StreamInfoItem>()
                    .mapNotNull { it.toFilm() }
                    .distinctBy { it.videoId },
                nextPage = next,
            )
        }

    /** StreamInfoItem (already-typed video) → Film, or null for Shorts, live, explicit or untitled items. */
    private fun StreamInfoItem.toFilm(): Film? {
        // The Shorts flag is wrapped because reading it may throw. An unreadable flag counts as
        // not Shorts.
        if (runCatching { isShortFormContent }.getOrNull() == true) return null   // hide Shorts
        if (streamType == StreamType.LIVE_STREAM || streamType == StreamType.AUDIO_LIVE_STREAM) return null
        // Items without a parseable id are dropped, since the id is the dedupe key and builds the
        // fallback thumbnail.
        val videoId = url?.let { VIDEO_ID_REGEX.find(it)?.groupValues?.getOrNull(1) } ?: return null
        if (isExplicit(name ?: "", uploaderName ?: "")) return null // explicit block
        val channelId = uploaderUrl?.let { UC_REGEX.find(it)?.groupValues?.getOrNull(1) } ?: ""
        val publishedAt = runCatching {
            uploadDate?.offsetDateTime()?.toInstant()?.toEpochMilli()
        }.getOrNull() ?: System.currentTimeMillis()
        val thumbnailUrl = runCatching { thumbnails.maxByOrNull { it.width }?.url }.getOrNull()
            ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"
        // A negative duration, such as an unknown value, is clamped to 0.
        val lengthSeconds = duration.toInt().coerceAtLeast(0)
        // view count is only passed when known; otherwise Film's default applies
        return if (viewCount > 0) {
            val title = name ?: ""
            // Untitled search results are dropped, whereas fetchVideoMeta substitutes "YouTube
            // <id>".
            if (title.isBlank()) return null
            Film(
                videoId = videoId,
                channelId = channelId,
                channelTitle = uploaderName ?: "",
                title = title,
                publishedAt = publishedAt,
                durationSec = lengthSeconds,
                thumbnail = thumbnailUrl,
                viewCount = viewCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        } else {
            val title = name ?: ""
            if (title.isBlank()) return null
            Film(
                videoId = videoId,
                channelId = channelId,
                channelTitle = uploaderName ?: "",
                title = title,
                publishedAt = publishedAt,
                durationSec = lengthSeconds,
                thumbnail = thumbnailUrl,
            )
        }
    }
}
