/*
 * Runs the download, channel check and channel history workers for real on the test WorkManager
 * and the app database, then checks the rows and files they leave. Downloads start as the format
 * sheet does, through FilmViewModel.confirmDownload, and are awaited by polling the film row until
 * downloadState is 2 (done) or 3 (failed). Unique work is awaited by name until its WorkInfo is
 * finished. await polls every 20 ms for up to 20 seconds and idles the main looper between checks,
 * so work posted to the main thread can go on while the test waits.
 */
package com.valsatix.filmbashqurghuch.worker

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three workers against the stand-in server, on the real database and test WorkManager. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks AppDatabase.get again rather than holding one DAO.
     */
    private val dao get() = AppDatabase.get(app).filmDao()

    @Before
    fun setUp() {
        TestEnv.server()
        // Unlike ShellTest, work is not stopped here: these tests wait for the workers to finish.
        TestEnv.initWorkManager(app)
    }

    /** Idles the main looper until [check] gives a value; workers run on their own threads. */
    private fun <T : Any> await(check: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            check()?.let { return it }
            // Without idling, anything the workers or the database post to the main looper would
            // never run under Robolectric, and the check could time out.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * firstOrNull is null until the unique work is enqueued; isFinished is true for SUCCEEDED,
     * FAILED and CANCELLED alike, so callers assert the state themselves.
     */
    private fun finished(name: String) = await {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
            .firstOrNull()?.takeIf { it.state.isFinished }
    }

    /**
     * The title gives the download its file name: "Film: kkPolo00001" becomes "Film_ kkPolo00001"
     * plus "_kkPolo00001.mp4".
     */
    private fun film(id: String) = Film(videoId = id, channelId = "UCx", title = "Film: $id", publishedAt = 0)

    /** Starts a download as the format sheet does and waits for done (2) or failed (3). */
    private fun download(id: String, pick: (FilmDownloader.DownloadFormat) -> Boolean): Film {
        // last picks the last listed format that matches and throws if none does, failing the test
        // early.
        val format = runBlocking { FilmDownloader.listFormats(id) }.last(pick)
        FilmViewModel(app).confirmDownload(film(id), format)
        // Waits only for an end state; a running or queued row gives null and keeps polling.
        return await { runBlocking { dao.getById(id) }?.takeIf { it.downloadState in 2..3 } }
    }

    @Test
    fun downloadsEndDoneOrFailed() {
        val muxed = download("kkPolo00001") { it.id == "v720" }
        val file = File(muxed.localPath!!)
        // The name deleteDownload rebuilds: ':' is not allowed in file names.
        assertEquals("Film_ kkPolo00001_kkPolo00001.mp4", file.name)
        assertEquals(2, muxed.downloadState)
        assertEquals(file.length(), muxed.fileSize)
        // More than 10,000 bytes shows real stream data was written, not an empty or error body.
        assertTrue(file.length() > 10_000)

        // A video-only stream is joined with its m4a audio into one MP4; the temp files go.
        val dash = download("tmDutar0001") { it.videoOnly }
        // Reading the result back as MP4 and sorting the track handlers checks that it has exactly
        // one sound and one video track.
        val handlers = MovieCreator.build(dash.localPath!!).tracks.map { it.handler }.sorted()
        assertEquals(listOf("soun", "vide"), handlers)
        assertEquals(File(dash.localPath!!).length(), dash.fileSize)
        assertFalse(File(app.cacheDir, "temp_v_tmDutar0001.mp4").exists())
        assertFalse(File(app.cacheDir, "temp_a_tmDutar0001.m4a").exists())

        // Stream URLs of a broken video answer 404.
        val broken = download("kkBroken001") { it.id == "v720" }
        // A failed download keeps no file path.
        assertEquals(3, broken.downloadState)
        assertEquals(null, broken.localPath)
    }

    @Test
    fun pausedDownloadStaysPaused() = runBlocking {
        val repo = TestEnv.repo(app)
        repo.startDownload(film("ilRiver0001"))
        // Pausing right after starting cancels the unique work download_ilRiver0001.
        repo.pauseDownload(film("ilRiver0001"))
        assertEquals(WorkInfo.State.CANCELLED, finished("download_ilRiver0001").state)
        // Gives a cancelled worker time for any late write; state 4 (paused) must survive it.
        Thread.sleep(300)
        assertEquals(4, dao.getById("ilRiver0001")!!.downloadState)
    }

    @Test
    fun channelWorkersStoreFeedAndHistory() = runBlocking {
        val kitchen = "UCashxanaKk4tN8vR1cY6hZs"
        val channels = AppDatabase.get(app).channelDao()
        channels.insertChannel(Channel(channelId = kitchen, title = "Kitchen"))
        // A short stored earlier is dropped by the check.
        dao.insertFilm(film("kkShort0001").copy(channelId = kitchen))
        CheckChannelsWorker.runNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, finished("check_channels").state)
        val feed = dao.observeFilmsForChannel(kitchen).first().map { it.videoId }
        // Exactly these two ids: the stored short kkShort0001 is gone after the check.
        assertEquals(setOf("kkPolo00001", "kkBroken001"), feed.toSet())
        // The check stamps the channel with a check time above zero.
        assertTrue(channels.getById(kitchen)!!.lastCheckedAt > 0)

        // 54 videos in 6 pages, minus one live and one short.
        val qeshqer = "UCqeshqerTV7aB3xK9mQ2pL0"
        FetchChannelHistoryWorker.enqueue(app, qeshqer)
        assertEquals(WorkInfo.State.SUCCEEDED, finished("history_$qeshqer").state)
        val history = dao.observeFilmsForChannel(qeshqer).first().map { it.videoId }
        // 54 videos minus the one live and the one short leaves 52.
        assertEquals(52, history.size)
        assertTrue("qsGen000045" in history)
    }
}
