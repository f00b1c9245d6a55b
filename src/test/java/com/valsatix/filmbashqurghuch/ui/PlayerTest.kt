package com.valsatix.filmbashqurghuch.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.ui.screens.AudioPlayerScreen
import com.valsatix.filmbashqurghuch.ui.screens.LastMeasuredSpeed
import com.valsatix.filmbashqurghuch.ui.screens.LocalVideoPlayerScreen
import com.valsatix.filmbashqurghuch.ui.screens.PlayerScreen
import com.valsatix.filmbashqurghuch.ui.screens.initialHeightHint
import com.valsatix.filmbashqurghuch.ui.screens.pickHeightForKbps
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The streaming player, the local player and the background audio player, with ExoPlayer running. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.get(context).filmDao()

    @Before
    fun setUp() {
        MediaCodecUtil.clearDecoderInfoCache()
        TestEnv.server()
        TestEnv.initWorkManager(context, runWork = false)
    }

    @After
    fun tearDown() = MediaCodecUtil.clearDecoderInfoCache()

    private fun store(film: Film) = runBlocking { dao.insertFilm(film) }

    private fun film(id: String, path: String? = null) = Film(
        videoId = id, channelId = "UCx", channelTitle = "Chan", title = "Film $id",
        publishedAt = 1L, localPath = path, downloadState = if (path != null) 2 else 0
    )

    /** Idles the main looper while ExoPlayer's thread works, until [cond] holds (6 s of clock at most). */
    private fun until(cond: () -> Boolean): Boolean {
        repeat(600) {
            if (cond()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return cond()
    }

    private fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun player(): Player? = find(rule.activity.window.decorView)?.player

    private fun uri() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun downloadedFile(): String {
        val f = File.createTempFile("film", ".mp4")
        File("stubs/youtube/media/test.mp4").copyTo(f, overwrite = true)
        return f.absolutePath
    }

    @Test
    fun openingAHalfWatchedFilmPlaysItsStreamFromItsPositionAndStoresWatched() {
        val id = "qsToday0001"
        store(film(id).copy(watchState = 1, watchProgress = 0.5f, durationSec = 3))
        rule.setContent {
            PlayerScreen(id, onBack = {}, filmVm = FilmViewModel(context as Application), onOpenFilm = {})
        }
        assertTrue(until { uri() != null })
        assertEquals(TestEnv.server() + "/media/test.mp4", uri())
        // Subtitles: Uyghur before English.
        val sub = player()!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri
        assertTrue(sub.toString(), sub.toString().endsWith("lang=ug"))
        assertTrue(player()!!.currentPosition >= 1500)
        assertTrue(until { runBlocking { dao.getById(id)!!.watchState } == 2 })
        assertTrue(runBlocking { dao.getById(id)!!.lastWatchedAt } > 0)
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
        rule.setContent { PlayerScreen("zzzzzzzzzzz", onBack = {}, filmVm = FilmViewModel(context as Application), onOpenFilm = {}) }
        val msg = context.getString(R.string.play_error)
        assertTrue(until { rule.onAllNodesWithText(msg).fetchSemanticsNodes().isNotEmpty() })
    }

    @Test
    fun localPlayerPlaysTheDownloadedFile() {
        val path = downloadedFile()
        store(film("local1", path))
        rule.setContent { LocalVideoPlayerScreen("local1", onBack = {}) }
        assertTrue(until { player()?.playbackState == Player.STATE_READY })
        assertEquals("file://$path", uri())
    }

    @Test
    fun audioInTheBackgroundShowsTheNotificationHiddenOnReturn() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val path = downloadedFile()
        store(film("audio1", path))
        rule.setContent { AudioPlayerScreen("audio1", onBack = {}) }
        assertTrue(until { player()?.isPlaying == true })
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(listOf("Film audio1"), nm.allNotifications.map { it.extras.getString("android.title") })
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(nm.allNotifications.isEmpty())
    }

}
