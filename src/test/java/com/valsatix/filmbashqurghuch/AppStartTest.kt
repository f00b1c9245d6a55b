package com.valsatix.filmbashqurghuch

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 and 11. The README's start command runs this class: it prints Home's text and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestEnv.server()
        TestEnv.initWorkManager(context)
    }

    @Test
    fun startsOnHomeWithFiveTabs() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("SCREEN TEXT:\n" + texts.joinToString("\n"))
            listOf("Home", "YouTube", "Downloads", "Favorites", "Settings")
                .forEach { compose.onNodeWithText(it).assertExists() }
            compose.onAllNodesWithText(context.getString(R.string.app_name)).fetchSemanticsNodes().single()
            scenario.onActivity { activity ->
                // Android 13+ grants the playback notification only when asked: the start asks.
                val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked)
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screenshots/home.png").apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("SCREENSHOT ${file.absolutePath}")
            }
        }
    }

    @Test
    fun sharedLinkOpensTheFormatSheetAndTextWithoutLinkShowsTheMessage() {
        fun send(text: String) = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ActivityScenario.launch<MainActivity>(send("Look: https://youtu.be/qsToday0001 !")).use {
            compose.waitUntil(60_000) { compose.onAllNodesWithText("360p").fetchSemanticsNodes().isNotEmpty() }
            assertNotNull(runBlocking { TestEnv.repo(context).getFilm("qsToday0001") })
        }
        ActivityScenario.launch<MainActivity>(send("no link here")).use {
            compose.waitUntil(60_000) {
                compose.onAllNodesWithText(context.getString(R.string.invalid_link)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
