package com.valsatix.filmbashqurghuch.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valsatix.filmbashqurghuch.MainActivity
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.ui.screens.LastMeasuredSpeed
import com.valsatix.filmbashqurghuch.ui.screens.initialHeightHint
import com.valsatix.filmbashqurghuch.ui.screens.pickHeightForKbps
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The streaming player, the local player and the background audio player, with ExoPlayer running,
 * each opened as the app opens it: from a list of MainActivity. No compose test rule: the
 * composition runs on the main looper as on a device, so effects resume on the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlayerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.get(context).filmDao()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        MediaCodecUtil.clearDecoderInfoCache()
        TestEnv.server()
        TestEnv.initWorkManager(context, runWork = false)
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        // A closing player stores its last progress: a database write that resumes on the main
        // looper. Robolectric drops the looper's messages between tests, and a dropped resume
        // stalls Compose's dispatcher for every later test, so the write ends here: the probe
        // write below queues behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        runBlocking { dao.setLiked("", false) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Stores the films, then starts the app on Home. */
    private fun launch(vararg films: Film) {
        runBlocking { films.forEach { dao.insertFilm(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
    }

    /** A new film shows on Home; a downloaded one is older than Home's 30 days, so only Downloads lists it. */
    private fun film(id: String, path: String? = null) = Film(
        videoId = id, channelId = "UCx", channelTitle = "Chan", title = "Film $id",
        publishedAt = if (path != null) 1L else System.currentTimeMillis(), localPath = path,
        downloadState = if (path != null) 2 else 0
    )

    /**
     * Idles the main looper while ExoPlayer's thread works, until [cond] holds (6 s of clock at
     * most). Robolectric never draws, and Compose lays out some changes only when drawn, so each
     * step lays the windows out, as the compose test rule does.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun until(cond: () -> Boolean): Boolean {
        repeat(600) {
            roots().forEach { it.measureAndLayoutForTest() }
            if (cond()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return cond()
    }

    /** The compose roots of the activity and of its sheets' windows. */
    @Suppress("UNCHECKED_CAST")
    private fun roots() = (WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>).mapNotNull { find(it, RootForTest::class.java) }

    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** The screen's nodes as a user sees them: a clickable row holds the texts inside it. */
    private fun nodes(text: String): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return roots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    private fun node(text: String) = nodes(text).firstOrNull()

    private fun has(text: String) = node(text) != null

    /** Taps what holds [text], once it shows. */
    private fun click(text: String) {
        assertTrue(text, until { has(text) })
        node(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun player(): Player? = find(activity.window.decorView, PlayerView::class.java)?.player

    private fun uri() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun downloadedFile(media: String = "test.mp4"): String {
        val f = File.createTempFile("film", media)
        File("stubs/youtube/media/$media").copyTo(f, overwrite = true)
        return f.absolutePath
    }

    @Test
    fun openingAHalfWatchedFilmPlaysItsStreamFromItsPositionAndStoresWatched() {
        val id = "qsToday0001"
        launch(film(id).copy(title = "Qeshqer bazari bugun", channelTitle = "Qeshqer TV", watchState = 1, watchProgress = 0.5f, durationSec = 3))
        click("Qeshqer bazari bugun")
        assertTrue(until { uri() != null })
        assertEquals(TestEnv.server() + "/media/test.mp4", uri())
        // Subtitles: Uyghur before English.
        val sub = player()!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri
        assertTrue(sub.toString(), sub.toString().endsWith("lang=ug"))
        assertTrue(player()!!.currentPosition >= 1500)
        assertTrue(until { runBlocking { dao.getById(id)!!.watchState } == 2 })
        assertTrue(runBlocking { dao.getById(id)!!.lastWatchedAt } > 0)

        // A related film is stored as it opens: its player's top bar shows its title, and it can
        // be liked and downloaded.
        click("Qeshqer kechisi tunugun")
        fun inTopBar(title: String) = nodes(title).any { it.boundsInRoot.top < 100 }
        assertTrue(until { inTopBar("Qeshqer kechisi tunugun") && !inTopBar("Qeshqer bazari bugun") })
        click("Like")
        assertTrue(until { runBlocking { dao.getById("qsYesterday")!!.liked } })
        click("Download")
        click("360p")
        assertTrue(until { runBlocking { dao.getById("qsYesterday")!!.downloadState } == 1 })
    }

    @Test
    fun autoPicksTheHeightFromTheMeasuredSpeed() {
        // 500 kbps targets 240; nothing fits, so the smallest height.
        assertEquals(360, pickHeightForKbps(500, setOf(360, 720)))
        assertEquals(720, pickHeightForKbps(5000, setOf(360, 480, 720, 1080)))
        // A speed measured on an earlier visit is used as is, above the 480 cap of a network guess.
        LastMeasuredSpeed.setKbps(5000)
        assertEquals(720, initialHeightHint(context, setOf(360, 480, 720, 1080)))
    }

    @Test
    fun failedFetchShowsTheError() {
        launch(film("zzzzzzzzzzz"))
        click("Film zzzzzzzzzzz")
        assertTrue(until { has(context.getString(R.string.play_error)) })
    }

    @Test
    fun localPlayerPlaysTheDownloadedFile() {
        val path = downloadedFile()
        launch(film("local1", path))
        click(context.getString(R.string.tab_downloads))
        click("Film local1")
        assertTrue(until { player()?.playbackState == Player.STATE_READY })
        assertEquals("file://$path", uri())
    }

    @Test
    fun audioInTheBackgroundShowsTheNotificationAndResumesWhereItStopped() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val path = downloadedFile("audio.m4a")
        launch(film("audio1", path).copy(downloadExt = "m4a", durationSec = 3))
        click(context.getString(R.string.tab_downloads))
        click("Film audio1")
        assertTrue(until { player()?.isPlaying == true })
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(listOf("Film audio1"), nm.allNotifications.map { it.extras.getString("android.title") })
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(nm.allNotifications.isEmpty())

        // Left half-way, it reopens where it stopped.
        assertTrue(until { player()!!.currentPosition >= 1500 })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { runBlocking { dao.getById("audio1")!!.watchState } == 1 })
        click("Film audio1")
        // Read as soon as the file is set: playback runs ahead of the test's clock, and the 3 s
        // file may already have ended by the time isPlaying could be seen.
        assertTrue(until { player()?.currentMediaItem != null })
        assertTrue(player()!!.currentPosition >= 1400)
    }
}
