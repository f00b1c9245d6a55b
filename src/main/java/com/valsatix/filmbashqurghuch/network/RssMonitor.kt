/*
 * Downloads a YouTube channel's public RSS feed over HTTP and turns it into Film records plus a
 * list of short-video IDs, or into just the channel name. Both public suspend functions move to
 * the IO dispatcher, call fetch, and then pull fields from the raw XML with regular expressions
 * rather than an XML parser. The shared OkHttpClient and the precompiled patterns are the only
 * state, and none of it changes after creation. A failed request yields an empty feed or a null
 * result instead of an exception.
 */
package com.valsatix.filmbashqurghuch.network

import com.valsatix.filmbashqurghuch.data.Film
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Kanal monitoringi: YouTube ochiq RSS feedidan yangi videolarni oladi.
 */
object RssMonitor {

    /**
     * This is read on every access, so the "youtube.url" system property can point requests at
     * another host. The %s placeholder receives the channel ID.
     */
    private val RSS_URL get() = System.getProperty("youtube.url", "https://www.youtube.com") + "/feeds/videos.xml?channel_id=%s"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun fetchFilms(channelId: String): ParsedFeed {
        return withContext(Dispatchers.IO) {
            // A failed or non-success fetch returns an empty ParsedFeed, which callers cannot tell
            // apart from a channel that has no videos.
            val xml = fetch(channelId) ?: return@withContext ParsedFeed(emptyList(), emptyList())
            parseFeed(xml, channelId)
        }
    }

    suspend fun fetchChannelMeta(channelId: String): ChannelMeta? {
        return withContext(Dispatchers.IO) {
            val xml = fetch(channelId) ?: return@withContext null
            val name = AUTHOR_NAME.find(xml)?.groupValues?.getOrNull(1)?.trim()
            // This returns null when the feed has no author name, even if the fetch itself
            // succeeded.
            if (name != null) ChannelMeta(channelId, decodeEntities(name)) else null
        }
    }

    private fun fetch(channelId: String): String? {
        val url = String.format(RSS_URL, channelId)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (FilmBashqurghuch)")
            .build()
        return runCatching {
            // The non-local return exits fetch with null on a non-success status, and use closes
            // the response on every path. Exceptions such as timeouts become null through
            // runCatching.
            client.newCall(request).execute().use { if (!it.isSuccessful) return null; it.body?.string() }
        }.getOrNull()
    }

    private fun parseFeed(xml: String, channelId: String): ParsedFeed {
        // The first author name in the document becomes the channel title for every film. It is an
        // empty string when the feed has no author name.
        val channelTitle = AUTHOR_NAME.find(xml)?.groupValues?.getOrNull(1)?.trim()?.let { decodeEntities(it) } ?: ""
        val films = ArrayList<Film>()
        val shorts = ArrayList<String>()

        for (m in ENTRY.findAll(xml)) {
            val entry = m.groupValues[1]
            // Entries that have no video ID are skipped entirely.
            val videoId = VIDEO_ID.find(entry)?.groupValues?.getOrNull(1) ?: continue
            val href = LINK_HREF.find(entry)?.groupValues?.getOrNull(1).orEmpty()

            // YouTube Shorts havolasi "/shorts/" beradi — tasmaga qo'shilmaydi
            if (href.contains("/shorts/")) {
                // Short-video IDs are only collected here and are never turned into Film records.
                shorts.add(videoId)
                continue
            }

            val title = TITLE.find(entry)?.groupValues?.getOrNull(1)?.let { decodeEntities(it) }.orEmpty()
            // A missing or unparsable date is stored as 0 epoch milliseconds.
            val published = PUBLISHED.find(entry)?.groupValues?.getOrNull(1)?.let { parseIso(it) } ?: 0L
            // Without a thumbnail tag, the standard thumbnail URL is built from the video ID.
            val thumb = THUMB.find(entry)?.groupValues?.getOrNull(1)
                ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"

            films.add(
                Film(
                    videoId = videoId,
                    channelId = channelId,
                    channelTitle = channelTitle,
                    title = title,
                    publishedAt = published,
                    thumbnail = thumb,
                )
            )
        }
        return ParsedFeed(films, shorts)
    }

    /**
     * Order matters: "&amp;" is replaced last, so "&amp;lt;" becomes the literal text "&lt;"
     * and is not decoded a second time.
     */
    private fun decodeEntities(s: String): String = s
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&amp;", "&")

    private fun parseIso(s: String): Long {
        val t = s.trim()
        // An offset timestamp is tried first, then an Instant. Text that neither form accepts
        // yields 0.
        return runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(t).toEpochMilli() }
            .getOrDefault(0L)
    }

    /**
     * The lazy match with DOT_MATCHES_ALL lets each entry span several lines but stop at its own
     * closing tag.
     */
    private val ENTRY = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
    private val VIDEO_ID = Regex("<yt:videoId>([^<]+)</yt:videoId>")
    /**
     * The pattern allows an empty title, and entities stay encoded until decodeEntities runs.
     */
    private val TITLE = Regex("<title>([^<]*)</title>")
    private val PUBLISHED = Regex("<published>([^<]+)</published>")
    private val THUMB = Regex("<media:thumbnail\\s+url=\"([^\"]+)\"")
    /**
     * This takes the first link tag with an href in the entry, whether the value is in single or
     * double quotes.
     */
    private val LINK_HREF = Regex("<link\\s+[^>]*href=[\"']([^\"']+)[\"']")

    /**
     * The lazy match finds the first name element after the first author tag, even across lines.
     */
    private val AUTHOR_NAME = Regex("<author>.*?<name>([^<]+)</name>", RegexOption.DOT_MATCHES_ALL)

    data class ChannelMeta(val channelId: String, val title: String)
}
