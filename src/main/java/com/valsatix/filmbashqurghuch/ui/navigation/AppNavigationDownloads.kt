/*
 * Shows downloads from the shared FilmViewModel and maps each kind of click to a route: "player/",
 * "audioplayer/" or "localplayer/", followed by the clicked value.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.DownloadsScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

class AppNavigationDownloads(
    private val filmVm: FilmViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, it: NavBackStackEntry,
    ) = DownloadsScreen(
        vm              = filmVm,
        onVideoClick    = { navController.navigate("player/$it") },
        onAudioClick    = { navController.navigate("audioplayer/$it") },
        onLocalVideoClick = { navController.navigate("localplayer/$it") },
    )
}
