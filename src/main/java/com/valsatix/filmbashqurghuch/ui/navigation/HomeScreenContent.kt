/*
 * Builds the home destination, which passes the shared film view model to the home screen and
 * turns its callbacks into navigation. Playing goes to the player route, and adding a channel goes
 * to the channels route.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.HomeScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

class HomeScreenContent(
    private val filmVm: FilmViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A film id of 7 navigates to "player/7", while the add action opens "channels" with the
        // query flag openAdd=1, which the channels destination can read.
        HomeScreen(
            vm = filmVm,
            onPlay = { filmId ->
                navController.navigate("player/$filmId")
            },
            onAddChannel = {
                navController.navigate("channels?openAdd=1")
            }
        )
    }
}
