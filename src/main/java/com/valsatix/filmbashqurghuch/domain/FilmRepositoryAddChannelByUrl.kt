/*
 * Adds a channel from user input: it finds a channel ID, returns any stored channel with that ID
 * unchanged, and otherwise saves a new record. It then loads the channel's feed, marks the channel
 * checked and queues background work.
 */
package com.valsatix.filmbashqurghuch.domain

import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.network.ChannelResolver
import com.valsatix.filmbashqurghuch.network.RssMonitor
import com.valsatix.filmbashqurghuch.worker.CheckChannelsWorker
import com.valsatix.filmbashqurghuch.worker.FetchChannelHistoryWorker

suspend fun FilmRepository.addChannelByUrl(input: String, category: String): Result<Channel> {
    val resolved = ChannelResolver.resolve(input)
    // The resolver's ID is used first, and extractDirectChannelId is tried only when that ID is
    // null. If neither gives an ID, the result is a failure with message "not_found".
    val ucId = resolved?.channelId ?: extractDirectChannelId(input)
        ?: return Result.failure(IllegalStateException("not_found"))

    // Agar takrorlansa - o'sha kanalni qaytaradi
    channels.getById(ucId)?.let { return Result.success(it) }

    // Get channel name
    val nameFromResolver = resolved?.name?.takeIf { it.isNotBlank() && it != ucId }
    // A resolver name equal to the ID is ignored; the fallbacks are the feed metadata title, then
    // the ID itself.
    val name = nameFromResolver ?: RssMonitor.fetchChannelMeta(ucId)?.title ?: ucId

    val channel = Channel(
        channelId = ucId,
        title = name,
        channelLogoUrl = resolved?.avatar ?: "",
        category = category.trim(),
    )
    channels.insertChannel(channel)

    // Fetch latest videos
    runCatching { RssMonitor.fetchFilms(ucId) }.onSuccess { feed ->
        films.insertFilms(feed.films)
        feed.films.forEach { f ->
            films.updateRssFields(
                id = f.videoId,
                title = f.title,
                pub = f.publishedAt,
                thumb = f.thumbnail,
                chTitle = f.channelTitle,
            )
        }
        if (feed.shortVideoIds.isNotEmpty()) films.deleteByIds(feed.shortVideoIds)
    }
    channels.markChecked(ucId, System.currentTimeMillis())

    CheckChannelsWorker.runNow(context)
    FetchChannelHistoryWorker.enqueue(context, ucId)
    return Result.success(channel)
}
