/*
 * Shows favorites from the shared FilmViewModel and opens a clicked movie by navigating to
 * "player/" plus the value the screen passes back.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.FavoritesScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

class AppNavigationFavorites(
    private val filmVm: FilmViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, it: NavBackStackEntry,
    ) = FavoritesScreen(
        vm          = filmVm,
        onMovieClick = { navController.navigate("player/$it") },
    )
}
