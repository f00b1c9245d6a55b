/*
 * Builds the player destination, which reads the film id from the back stack entry's arguments and
 * passes it to the player screen with the shared film view model.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.PlayerScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

class PlayerScreenContent(
    private val navController: NavHostController,
    private val filmVm: FilmViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // With no "id" string argument, the function returns before drawing anything, so the
        // destination stays blank.
        val filmId = entry.arguments?.getString("id") ?: return
        // Opening another film pushes a new player entry on top, so back returns to the previous
        // film rather than leaving the player.
        PlayerScreen(
            videoId = filmId,
            onBack = { navController.popBackStack() },
            filmVm = filmVm,
            onOpenFilm = { newId ->
                navController.navigate("player/$newId")
            }
        )
    }
}
