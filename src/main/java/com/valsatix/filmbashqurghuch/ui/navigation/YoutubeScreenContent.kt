/*
 * Builds the YouTube destination behind an optional PIN gate. When the lock mode equals the
 * YouTube mode and the PIN has not been entered yet, a PIN overlay is shown in place of the
 * screen. Otherwise the YouTube screen is shown, and playing a film pushes a player route.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.ui.components.PinLockOverlay
import com.valsatix.filmbashqurghuch.ui.screens.YoutubeScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.SettingsViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.YoutubeViewModel
import com.valsatix.filmbashqurghuch.util.AppLockStore

/**
 * lockMode is held as a Compose State, so reading its value during composition makes the gate
 * recompose when the mode changes.
 */
class YoutubeScreenContent(
    private val settingsVm: SettingsViewModel,
    private val youtubeVm: YoutubeViewModel,
    private val filmVm: FilmViewModel,
    private val navController: NavHostController,
    private val lockMode: State<String>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A plain remember keeps the unlock only while this destination stays in the composition.
        // After it leaves, the flag starts false again and the PIN is asked again.
        var ytUnlocked by remember { mutableStateOf(false) }
        // While the YouTube section is locked, the PIN overlay replaces the screen until unlocked
        if (lockMode.value == AppLockStore.MODE_YOUTUBE && !ytUnlocked) {
            // settingsVm.checkPin checks the PIN. A success sets the flag, and the next
            // recomposition shows YoutubeScreen in place of the overlay.
            PinLockOverlay(
                title = stringResource(R.string.lock_youtube_locked),
                onVerify = { settingsVm.checkPin(it) },
                onSuccess = { ytUnlocked = true }
            )
        } else YoutubeScreen(
            vm = youtubeVm,
            filmVm = filmVm,
            onPlay = { filmId ->
                navController.navigate("player/$filmId")
            }
        )
    }
}
