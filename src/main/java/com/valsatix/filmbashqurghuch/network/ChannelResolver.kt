/*
 * Turns a channel reference typed by a user into a Resolved record of channel ID, display name and
 * avatar URL. resolve tries four strategies in a fixed order: a bare UC ID, a /channel/ URL,
 * guessed page URLs, and finally a channel search. It returns at the first one that succeeds.
 * Every page lookup goes through tryFetch, which turns any extractor failure into null.
 * FilmDownloader.init() is called before any extractor use, and all work runs on the IO
 * dispatcher.
 */
package com.valsatix.filmbashqurghuch.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfoItem

/**
 * Input string (channelId, @handle, youtube.com/channel/ID, youtube.com/@handle yoki oddiy ad)
 * → channelId, name va avatar qaytaradi. Hech qanday YouTube API ishlatilmaydi —
 * faqat NewPipe extractor'lari (sahifa HTML'idan metadata).
 */
object ChannelResolver {

    /**
     * The name falls back to the channel ID, and the avatar is an empty string when none is found.
     */
    data class Resolved(
        val channelId: String,
        val name: String,
        val avatar: String
    )

    /**
     * Unanchored, so it captures the first ID inside a longer string: for
     * ".../channel/UCxxxxxxxxxxxxxxxxxxxxxx/videos" it stops at "/", which is outside the
     * character class.
     */
    private val UC_REGEX = Regex("(UC[\\w-]{20,})")

    suspend fun resolve(input: String): Resolved? = withContext(Dispatchers.IO) {
        FilmDownloader.init()
        val trimmed = input.trim()
        /**
         * Blank or whitespace-only input gives null without any network call.
         */
        if (trimmed.isEmpty()) return@withContext null

        // 1) Allaqachon UC... kanal ID
        if (trimmed.matches(Regex("^UC[\\w-]{20,}$"))) {
            val res = tryFetch("https://www.youtube.com/channel/$trimmed")
            // If the fetch fails, an ID of the right shape still yields a record, with the ID as
            // its name and an empty avatar.
            return@withContext res ?: Resolved(trimmed, trimmed, "")
        }
        // 2) youtube.com/channel/UC... URL
        Regex("youtube\\.com/channel/(UC[\\w-]{20,})").find(trimmed)?.let {
            val id = it.groupValues[1]
            val res = tryFetch("https://www.youtube.com/channel/$id")
            return@withContext res ?: Resolved(id, id, "")
        }

        // 3) Bir nechta URL formatlarini sinab ko'ramiz
        val candidates = mutableListOf<String>()
        when {
            trimmed.startsWith("http") -> candidates += trimmed
            trimmed.startsWith("@") -> candidates += "https://www.youtube.com/$trimmed"
            trimmed.contains("youtube.com") || trimmed.contains("youtu.be") ->
                candidates += "https://$trimmed"
            else -> {
                candidates += "https://www.youtube.com/@$trimmed"
                candidates += "https://www.youtube.com/c/$trimmed"
                candidates += "https://www.youtube.com/user/$trimmed"
            }
        }
        for (url in candidates) {
            tryFetch(url)?.let { return@withContext it }
        }

        // 4) Oxirgi harakat — qidirish orqali
        return@withContext runCatching {
            // Searches with the "channels" filter and takes the first channel item. If there is
            // none, this returns null straight out of withContext, and any search exception
            // becomes null through getOrNull.
            val ch = ServiceList.YouTube
                .getSearchExtractor(trimmed, listOf("channels"), "")
                .also { it.fetchPage() }
                .initialPage.items.filterIsInstance<ChannelInfoItem>().firstOrNull()
                ?: return@withContext null
            tryFetch(ch.url)
        }.getOrNull()
    }

    /**
     * Any exception from fetching or parsing the page makes the result null.
     */
    private fun tryFetch(url: String): Resolved? = runCatching {
        val ex = ServiceList.YouTube.getChannelExtractor(url)
        ex.fetchPage()
        // Each getter is wrapped separately, so a failing field becomes "" instead of discarding
        // the whole result.
        val finalUrl = runCatching { ex.url ?: "" }.getOrDefault("")
        val rawId = runCatching { ex.id ?: "" }.getOrDefault("")
        // 1) Final URL ichidan UC...
        val cid = UC_REGEX.find(finalUrl)?.groupValues?.getOrNull(1)
            // 2) ex.id avvaldanoq UC... bo'lishi mumkin
            ?: UC_REGEX.find(rawId)?.groupValues?.getOrNull(1)
            // 3) Asl URL'da UC...
            ?: UC_REGEX.find(url)?.groupValues?.getOrNull(1)
            // Hech qanday UC topilmasa — bu kanalni olish uchun yaroqsiz natija
            ?: return@runCatching null
        val name = runCatching { ex.name ?: "" }.getOrDefault("")
        val avatar = runCatching { ex.avatars?.firstOrNull()?.url ?: "" }.getOrDefault("")
        Resolved(
            channelId = cid,
            name = name.ifEmpty { cid },
            avatar = avatar
        )
    }.getOrNull()
}
