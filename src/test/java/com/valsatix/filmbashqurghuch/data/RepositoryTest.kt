package com.valsatix.filmbashqurghuch.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules FilmRepository and SearchHistoryStore keep, on the real Room database. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repo: FilmRepository
    private val dao get() = AppDatabase.get(context).filmDao()

    private fun film(id: String, channel: String = "UCchannel") =
        Film(videoId = id, channelId = channel, title = "Film $id", publishedAt = System.currentTimeMillis())

    private fun state(id: String) = runBlocking { dao.getById(id)!!.downloadState }

    @Before
    fun setUp() {
        // Workers are enqueued but not run, so only the repository moves the states.
        TestEnv.initWorkManager(context, runWork = false)
        repo = TestEnv.repo(context)
    }

    @Test
    fun downloadCapQueuesTheFourthAndFreedSlotsPromoteIt() = runBlocking {
        val format = FilmDownloader.DownloadFormat("v360", "360p", false, 360, 0, "http://x/v.mp4", "mp4")
        val films = (1..5).map { film("v$it") }
        // A download without a chosen format (Home's download all) counts toward the cap too.
        repo.startDownload(films[0])
        films.drop(1).forEach { repo.startDownload(it, format) }
        assertEquals(listOf(1, 1, 1, 5, 5), films.map { state(it.videoId) })

        repo.pauseDownload(films[0])
        assertEquals(listOf(4, 1), listOf(state("v1"), state("v4")))
        repo.deleteDownload(dao.getById("v2")!!)
        assertEquals(listOf(0, 1), listOf(state("v2"), state("v5")))
        // Three run again, so resuming the paused one waits in the queue.
        repo.resumeDownload(dao.getById("v1")!!)
        assertEquals(5, state("v1"))
    }

    @Test
    fun watchProgressThresholds() = runBlocking {
        val f = film("p1").also { repo.ensureFilmExists(it) }
        val states = listOf(0.96f, 0.5f, 0.01f).map { repo.updateProgress(f, it); dao.getById("p1")!!.watchState }
        assertEquals(listOf(WatchState.WATCHED, WatchState.PARTIAL, WatchState.UNWATCHED), states)
    }

    @Test
    fun feedRefreshKeepsUserState() = runBlocking {
        repo.ensureFilmExists(film("r1"))
        repo.toggleLiked(dao.getById("r1")!!)
        // What the feed steps do: insert with IGNORE, then refresh only the feed fields.
        dao.insertFilms(listOf(film("r1").copy(title = "New title")))
        dao.updateRssFields(id = "r1", title = "New title", pub = 5L, thumb = "t.jpg", chTitle = "Channel")
        val stored = dao.getById("r1")!!
        assertEquals("New title", stored.title)
        assertEquals("Channel", stored.channelTitle)
        assertTrue(stored.liked)
    }

    @Test
    fun removeChannelRemovesItsFilms() = runBlocking {
        val channels = AppDatabase.get(context).channelDao()
        channels.insertChannel(Channel(channelId = "UCa", title = "A"))
        channels.insertChannel(Channel(channelId = "UCb", title = "B"))
        repo.ensureFilmExists(film("a1", "UCa"))
        repo.ensureFilmExists(film("b1", "UCb"))
        repo.removeChannel(Channel(channelId = "UCa", title = "A"))
        assertEquals(listOf("UCb"), repo.channelsFlow.first().map { it.channelId })
        assertEquals(listOf("b1"), repo.allFilms.first().map { it.videoId })
    }

    @Test
    fun markWatchedBulkWithEmptyAndNonEmptyLists() = runBlocking {
        listOf("m1", "m2", "m3").forEach { repo.ensureFilmExists(film(it)) }
        repo.markWatchedBulk(emptyList())
        repo.markWatchedBulk(listOf("m1", "m3"))
        val byId = repo.allFilms.first().associate { it.videoId to it.watchState }
        assertEquals(mapOf("m1" to 2, "m2" to 0, "m3" to 2), byId)
        assertEquals(setOf("m1", "m3"), repo.watchedFilms.first().map { it.videoId }.toSet())
    }

    @Test
    fun addChannelByAFullWebLink() = runBlocking {
        TestEnv.server()
        val added = repo.addChannelByUrl("https://www.youtube.com/c/ilidoc").getOrThrow()
        assertEquals("UCiliDoc3Rv8Ly1Ph6Tn0GkA", added.channelId)
    }

    @Test
    fun searchHistoryRules() {
        val store = SearchHistoryStore(context)
        (1..11).forEach { store.addQuery("query $it") }
        store.addQuery("  QUERY 5 ")
        store.addQuery("   ")
        val queries = store.getQueries()
        assertEquals(10, queries.size)
        assertEquals(listOf("QUERY 5", "query 11", "query 10"), queries.take(3))
        assertEquals(1, queries.count { it.equals("query 5", ignoreCase = true) })
        context.getSharedPreferences("youtube_search_history", Context.MODE_PRIVATE)
            .edit().putString("queries", "{not json").commit()
        assertEquals(emptyList<String>(), store.getQueries())
    }
}
