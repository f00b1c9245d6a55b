package com.valsatix.filmbashqurghuch.network

import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.data.Film
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, channel lookup, feeds, channel history and streams against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val qeshqer = "UCqeshqerTV7aB3xK9mQ2pL0"
    private val hidden = setOf("qsShort0001", "qsLive00001", "qsXxx000001")

    @Before
    fun setUp() {
        TestEnv.server()
    }

    @Test
    fun searchPagesWithoutShortsLiveOrExplicit() = runBlocking {
        val first = YoutubeSearchSource.search("qeshqer")
        val ids = first.films.map { it.videoId }
        assertTrue(ids.containsAll(listOf("qsToday0001", "qsYesterday", "qsAmpQuote1")))
        assertTrue(ids.none { it in hidden })
        val yesterday = first.films.first { it.videoId == "qsYesterday" }
        assertEquals(qeshqer, yesterday.channelId)
        assertEquals("Qeshqer TV", yesterday.channelTitle)
        assertEquals(900, yesterday.durationSec)
        assertEquals(4_500_000, yesterday.viewCount)

        val second = YoutubeSearchSource.search("qeshqer", first.nextPage)
        assertTrue(second.films.isNotEmpty() && second.films.none { it.videoId in ids })
        assertTrue(YoutubeSearchSource.search("no such words anywhere").films.isEmpty())
    }

    @Test
    fun resolverFindsIdUrlHandleUserAndPlainName() = runBlocking {
        val byId = ChannelResolver.resolve(qeshqer)!!
        assertEquals(qeshqer to "Qeshqer TV", byId.channelId to byId.name)
        assertTrue(byId.avatar.endsWith("/img/avatar-qeshqer.png"))
        assertEquals(qeshqer, ChannelResolver.resolve("https://www.youtube.com/channel/$qeshqer/videos")?.channelId)
        assertEquals(qeshqer, ChannelResolver.resolve(" @qeshqer ")?.channelId)
        assertEquals("UCiliDoc3Rv8Ly1Ph6Tn0GkA", ChannelResolver.resolve("youtube.com/c/ilidoc")?.channelId)
        assertEquals("UCtengritagh2Mu5sIc9QfXw", ChannelResolver.resolve("tengritagh")?.channelId)
        // No handle, custom or user name: found through the channel search.
        assertEquals("Kashgar Kitchen", ChannelResolver.resolve("Kashgar Kitchen")?.name)

        // An unknown UC id still resolves to itself; blank input and unknown names give null.
        val unknown = "UCzzzzzzzzzzzzzzzzzzzzzz"
        assertEquals(ChannelResolver.Resolved(unknown, unknown, ""), ChannelResolver.resolve(unknown))
        assertNull(ChannelResolver.resolve("   "))
        assertNull(ChannelResolver.resolve("no such channel"))
    }

    @Test
    fun feedSplitsShortsAndDecodesEntities() = runBlocking {
        val feed = RssMonitor.fetchFilms(qeshqer)
        assertEquals(listOf("qsShort0001"), feed.shortVideoIds)
        assertEquals(14, feed.films.size)
        val film = feed.films.first { it.videoId == "qsAmpQuote1" }
        assertEquals("Laghman & \"Polo\" at Qeshqer's kitchen", film.title)
        assertEquals("Qeshqer TV", film.channelTitle)
        val hours = (System.currentTimeMillis() - film.publishedAt) / 3_600_000.0
        assertTrue("$hours", hours in 29.9..30.1)
        assertEquals("Qeshqer TV", RssMonitor.fetchChannelMeta(qeshqer)?.title)

        val base = System.getProperty("youtube.url")
        try {
            System.setProperty("youtube.url", "http://127.0.0.1:1")
            assertEquals(ParsedFeed(emptyList(), emptyList()), RssMonitor.fetchFilms(qeshqer))
            assertNull(RssMonitor.fetchChannelMeta(qeshqer))
        } finally {
            System.setProperty("youtube.url", base)
        }
    }

    @Test
    fun historyReadsEveryPageWithoutShortsOrLive() = runBlocking {
        val pages = mutableListOf<List<Film>>()
        val count = ChannelHistoryFetcher.fetchAll(qeshqer) { pages += it }
        // 54 videos on 6 pages of 10; the short and the live video are left out.
        assertEquals(6, pages.size)
        assertEquals(52, count)
        val ids = pages.flatten().map { it.videoId }
        assertEquals(52, ids.toSet().size)
        assertTrue("qs40DaysAgo" in ids && "qsShort0001" !in ids && "qsLive00001" !in ids)
        val old = pages.flatten().first { it.videoId == "qs40DaysAgo" }
        assertEquals(40.0, (System.currentTimeMillis() - old.publishedAt) / 86_400_000.0, 0.01)
        assertEquals(qeshqer to "Qeshqer TV", old.channelId to old.channelTitle)

        // The first page (8 after filtering) counts toward maxPages.
        assertEquals(18, ChannelHistoryFetcher.fetchAll(qeshqer, maxPages = 2) {})
    }

    @Test
    fun formatsAndStreams() = runBlocking {
        // Audio first (by bitrate), then heights sorted; a height with a muxed stream keeps it.
        val formats = FilmDownloader.listFormats("qsToday0001")
        assertEquals(listOf("a48", "a128", "v360", "dash480", "v720", "dash1080"), formats.map { it.id })
        assertEquals(128L * 1000 / 8 * 420, formats[1].estSizeBytes)
        assertEquals(2_600_000L / 8 * 420, formats[4].estSizeBytes)
        assertEquals(listOf("mp3", "mp3", "mp4", "mp4", "mp4", "mp4"), formats.map { it.ext })

        // The player prefers video-only streams; muxed ones fill the other heights.
        val s = FilmDownloader.fetchStream("qsToday0001")
        assertEquals(mapOf(360 to false, 480 to true, 720 to true, 1080 to true),
            s.resolutions.mapValues { it.value.isVideoOnly })
        assertEquals(setOf("ug", "en"), s.subtitles.keys)
        assertTrue(s.subtitles.getValue("ug").contains("lang=ug"))
        assertTrue(s.streamUrl!!.endsWith("/media/test.mp4") && s.audioUrl!!.endsWith("/media/audio.m4a"))
        assertEquals(listOf(420L, 950L, 41L), listOf(s.durationSec.toLong(), s.viewCount, s.likeCount))
        assertNull(s.hlsManifestUrl)
        assertTrue(FilmDownloader.getBestM4aAudio("qsToday0001")!!.endsWith("/media/audio.m4a"))
        assertTrue(runCatching { FilmDownloader.fetchStream("zzzzzzzzzzz") }.isFailure)
    }
}
