/*
 * Pages through a YouTube channel's videos tab with NewPipe Extractor and turns each stream item
 * into a Film. Every non-empty batch is handed to the caller's callback. fetchAll resolves the
 * channel and picks the tab whose content filters include "videos". It then walks the first page
 * and each next page until none remains or the page cap is reached. A seen-id set and a running
 * fallback timestamp persist across pages within one call, and toFilm reads that timestamp for
 * undated items.
 */
package com.valsatix.filmbashqurghuch.network

import com.valsatix.filmbashqurghuch.data.Film
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * Kanalning to'liq tarixini avtomatik yuklab beradi:
 *  - NewPipe Extractor orqali kanal ma'lumotini oladi
 *  - VideosTab + nextPage'ni ketma-ket yig'adi
 */
object ChannelHistoryFetcher {

    /**
     * Default page cap for fetchAll; a channel with more pages is cut off here.
     */
    private const val MAX_PAGES = 400
    /**
     * Pause before each follow-up page request; the first page is fetched without delay.
     */
    private const val PAGE_DELAY_MS = 150L

    private val VIDEO_ID_REGEX = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([\\w-]{11})")

    /**
     * Kanalning hamma yorliqsiz (non-short) videolarini ketma-ket yuklaydi va
     * har bir batch uchun [onPage] callback'ini chaqiradi.
     * @return yig'ilgan videolar soni
     */
    suspend fun fetchAll(
        channelId: String,
        maxPages: Int = MAX_PAGES,
        onPage: suspend (List<Film>) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        FilmDownloader.init()

        val service = ServiceList.YouTube
        val channelUrl = "https://www.youtube.com/channel/$channelId"
        val channelInfo = ChannelInfo.getInfo(service, channelUrl)
        val channelTitle = channelInfo.name ?: ""

        // With no such tab, the call returns 0 and onPage is never invoked.
        val videosTabHandler = channelInfo.tabs.firstOrNull {
            it.contentFilters.contains("videos")
        } ?: return@withContext 0

        var totalCollected = 0
        val allSeen = HashSet<String>()
        var pageCount = 0
        // Yangidan eskiga yuklash uchun fallback timestamp — uploadDate null bo‘lsa
        // shu vaqtdan keyin bir sekund pastga tushib ketamiz.
        var nextFallbackTs = System.currentTimeMillis()

        // 1) Birinchi sahifa
        val firstPage = ChannelTabInfo.getInfo(service, videosTabHandler)
        // A null first page becomes an empty list, so the loop still runs once and counts one
        // page.
        var currentItems: List<InfoItem> = firstPage?.relatedItems ?: emptyList()
        var nextPage: Page? = firstPage?.nextPage

        while (true) {
            val streamItems = currentItems.mapNotNull { info ->
                if (info !is StreamInfoItem) return@mapNotNull null
                // Each accepted film lowers the fallback to its publishedAt minus 1000, and toFilm
                // subtracts another 1000. A film at 10000 gives the fallback 9000, so the next
                // undated film gets 8000 and newest-to-oldest order is kept.
                val film = toFilm(info, channelId, channelTitle, nextFallbackTs) ?: return@mapNotNull null
                if (!allSeen.add(film.videoId)) return@mapNotNull null   // dedupe
                // Keyingi videolar uchun yangi fallback (uploadDate yo‘q bo‘lsa)
                nextFallbackTs = film.publishedAt - 1000L
                film
            }
            if (streamItems.isNotEmpty()) {
                onPage(streamItems)
                totalCollected += streamItems.size
            }
            // Empty pages count too, so maxPages = 1 reads only the first page.
            pageCount++

            if (nextPage == null || pageCount >= maxPages) break

            delay(PAGE_DELAY_MS)
            // An exception here ends fetchAll; batches already passed to onPage stay delivered.
            val moreInfo = ChannelTabInfo.getMoreItems(service, videosTabHandler, nextPage)
            currentItems = moreInfo.items
            nextPage = moreInfo.nextPage
        }

        // Counts only films that reached onPage, after filtering and dedupe.
        totalCollected
    }

    private fun toFilm(
        item: StreamInfoItem,
        channelId: String,
        channelTitle: String,
        fallbackTs: Long
    ): Film? {
        // A failure reading the shorts flag is treated as not short.
        if (runCatching { item.isShortFormContent }.getOrDefault(false)) return null
        if (item.streamType == StreamType.LIVE_STREAM || item.streamType == StreamType.AUDIO_LIVE_STREAM) return null

        // A missing URL or a URL without a matching id drops the item.
        val videoId = VIDEO_ID_REGEX.find(item.url ?: "")?.groupValues?.getOrNull(1) ?: return null
        val title = item.name.orEmpty().ifBlank { return null }

        // Real upload sanasi
        val publishedAt = runCatching {
            // A missing date or any exception while converting it falls back to fallbackTs minus
            // 1000.
            item.uploadDate?.offsetDateTime()?.toInstant()?.toEpochMilli()
        }.getOrNull() ?: (fallbackTs - 1000L)

        val thumb = runCatching {
            // Takes the widest thumbnail; with none, it builds the hqdefault URL from the id.
            item.thumbnails.maxByOrNull { it.width }?.url
        }.getOrNull() ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"

        // Views above Int.MAX_VALUE are clamped, so 3000000000 becomes 2147483647. Negative
        // durations become 0.
        return if (item.viewCount > 0) {
            Film(
                videoId = videoId,
                channelId = channelId,
                channelTitle = channelTitle,
                title = title,
                publishedAt = publishedAt,
                durationSec = item.duration.toInt().coerceAtLeast(0),
                thumbnail = thumb,
                viewCount = item.viewCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            )
        } else {
            // For zero or negative view counts, Film's own default viewCount is used.
            Film(
                videoId = videoId,
                channelId = channelId,
                channelTitle = channelTitle,
                title = title,
                publishedAt = publishedAt,
                durationSec = item.duration.toInt().coerceAtLeast(0),
                thumbnail = thumb
            )
        }
    }
}
