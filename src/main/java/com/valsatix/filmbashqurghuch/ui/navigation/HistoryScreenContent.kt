/*
 * Wraps the history screen as a navigation destination that shares the film view model with other
 * destinations. Playing a film pushes a player route, and back pops this entry.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.HistoryScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

class HistoryScreenContent(
    private val filmVm: FilmViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each play pushes a new player entry by putting the film id in the path, e.g. id 42 gives
        // "player/42", so history stays below it on the stack.
        HistoryScreen(
            vm = filmVm,
            onPlay = { filmId ->
                navController.navigate("player/$filmId")
            },
            onBack = { navController.popBackStack() }
        )
    }
}
