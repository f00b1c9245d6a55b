/*
 * Drives MainActivity under Robolectric and checks its shell through the Compose test rule: the
 * bottom bar, the app-wide and YouTube-only PIN locks, the format sheet with its download queue,
 * and the update dialog. Each test calls launch, which stores PIN 1234 and a lock mode before
 * starting the activity and keeps the scenario that tearDown closes, so a test that skipped launch
 * would fail in tearDown. Screens are awaited with shows, which polls for up to 30 seconds.
 * Download outcomes are read straight from the database as downloadState, 1 for running and 5 for
 * queued.
 */
package com.valsatix.filmbashqurghuch.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valsatix.filmbashqurghuch.MainActivity
import com.valsatix.filmbashqurghuch.TestEnv
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.network.UpdateChecker
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.util.AppLockStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell: bottom bar, app and YouTube lock, format sheet and update dialog, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * An empty rule starts no activity itself; launch starts it after the lock settings are
     * written, and the rule finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var base: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // Kept for newerVersionShowsUpdateDialog, which builds the update and APK URLs from this
        // base.
        base = TestEnv.server()
        // Downloads are enqueued but their workers do nothing, so the chosen state stays in the database.
        TestEnv.initWorkManager(context, runWork = false)
    }

    /**
     * Needs scenario, which only launch assigns.
     */
    @After
    fun tearDown() = scenario.close()

    /** Lock settings are stored before the activity starts, as a user would have left them. */
    private fun launch(mode: String = AppLockStore.MODE_OFF, intent: Intent? = null): ActivityScenario<MainActivity> {
        // The PIN is the same in every test, so pin("1234") always unlocks; mode alone decides
        // which lock shows.
        AppLockStore.setPin(context, "1234")
        AppLockStore.setMode(context, mode)
        // With an intent, that intent is what the activity receives, as the shared link in the
        // format sheet test.
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        return scenario
    }

    /**
     * With substring, a short text such as "No new films" also matches a longer message that
     * contains it.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * hasClickAction keeps only the clickable tab, so the same label shown as plain text elsewhere
     * does not make onNode find two nodes.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Each digit clicks the key with that text, so "1111" presses the 1 key four times.
     */
    private fun pin(p: String) = p.forEach { compose.onNodeWithText(it.toString()).performClick() }
    private fun dao() = AppDatabase.get(context).filmDao()
    /**
     * Null when the film has no row yet.
     */
    private fun state(id: String) = runBlocking { dao().getById(id)?.downloadState }

    @Test
    fun bottomBarOpensEachTab() {
        launch()
        shows("No new films", substring = true)
        // Each pair is a tab label and a text only its screen shows; ending on Home checks the way
        // back to the start screen.
        listOf(
            "YouTube" to "Search YouTube", "Downloads" to "No downloads yet",
            "Favorites" to "Films you like appear here.", "Settings" to "Language", "Home" to "No new films"
        ).forEach { (label, text) ->
            tab(label)
            shows(text, substring = true)
        }
    }

    @Test
    fun appLockStaysUntilTheRightPin() {
        launch(AppLockStore.MODE_APP)
        shows("App locked")
        // While the app lock shows, the bottom bar is not there at all.
        compose.onNodeWithText("Home").assertDoesNotExist()
        // Four digits are taken as a try with no confirm key; the entry must start empty again
        // afterwards, or the 1234 below would not match.
        pin("1111")
        shows("Wrong PIN")
        compose.onNodeWithText("App locked").assertExists()
        // The delete key drops the 9, so the entry becomes 1234.
        pin("19")
        compose.onNodeWithContentDescription("Delete digit").performClick()
        pin("234")
        shows("No new films", substring = true)
        compose.onNodeWithText("App locked").assertDoesNotExist()
    }

    @Test
    fun youtubeLockCoversOnlyThatTab() {
        launch(AppLockStore.MODE_YOUTUBE)
        shows("No new films", substring = true)
        // In YouTube mode the Home screen opens without a lock.
        compose.onNodeWithText("YouTube locked").assertDoesNotExist()
        tab("YouTube")
        shows("YouTube locked")
        compose.onNodeWithText("Search YouTube").assertDoesNotExist()
        pin("1234")
        shows("Search YouTube")
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun formatSheetChoiceStartsVideoAndQueuesAudioAndAFourthDownload() {
        // Two downloads already run.
        runBlocking { listOf("run1", "run2").forEach { dao().insertFilm(Film(videoId = it, channelId = "", title = it, publishedAt = 0, downloadState = 1)) } }
        // The shared text holds more than the link; the app must find the video id qsToday0001
        // inside it.
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look: https://youtu.be/qsToday0001")
        launch(intent = share)
        shows("Audio")
        // 360p over 420 s: 700 kbps / 8 * 420 = 36,750,000 bytes.
        shows("35.0 MB")
        // Audio waits in the queue though a slot is free.
        compose.onNodeWithText("MP3 (128kbps)").performClick()
        compose.waitUntil(30_000) { state("qsToday0001") == 5 }
        shows("Added to the download queue")

        // Calls requestDownload on the activity-scoped FilmViewModel, the one the UI uses, so the
        // same format sheet opens without another share.
        fun choose(id: String, title: String, label: String) {
            val film = Film(videoId = id, channelId = "", title = title, publishedAt = 0)
            scenario.onActivity { ViewModelProvider(it)[FilmViewModel::class.java].requestDownload(film) }
            shows(label)
            compose.onNodeWithText(label).performClick()
        }
        choose("kkPolo00001", "Uyghur polo with carrots", "360p")
        // With run1 and run2 already running, this is the third running video.
        compose.waitUntil(30_000) { state("kkPolo00001") == 1 }
        shows("Download started")
        // A fourth video is queued by the cap, and says so.
        choose("tmDutar0001", "Dutar muqam session", "360p")
        // run1, run2 and kkPolo00001 fill the running slots, so this fourth video gets state 5
        // instead of 1.
        compose.waitUntil(30_000) { state("tmDutar0001") == 5 }
        shows("Added to the download queue")
        // Choosing a format closes the sheet.
        compose.onNodeWithText("Audio").assertDoesNotExist()

        tab("Downloads")
        shows("Dutar muqam session")
        // The two queued rows are the MP3 of qsToday0001 and tmDutar0001.
        assertEquals(2, compose.onAllNodes(hasText("Queued")).fetchSemanticsNodes().size)
    }

    @Test
    fun newerVersionShowsUpdateDialog() {
        // The stable track is the installed version (versionCode 1): no update.
        assertNull(runBlocking { UpdateChecker.check(context) })
        // Points the update check at the server's latest.json, which names a newer version than
        // the installed one.
        System.setProperty("update.url", "$base/app/update/latest.json")
        launch()
        shows("Update available")
        shows("1.1")
        compose.onNodeWithText("Update").performClick()
        // The Update button starts a view activity; Robolectric records it on the application
        // instead of opening anything.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals("$base/app/apk/2.apk", opened.dataString)
        compose.onNodeWithText("Later").performClick()
        // Later dismisses the dialog without starting anything.
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }
}
