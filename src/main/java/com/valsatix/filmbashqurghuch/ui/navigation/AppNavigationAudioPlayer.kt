/*
 * Shows the audio player for the track id carried in the back-stack entry, and pops the navigation
 * stack when that screen asks to go back.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.AudioPlayerScreen

class AppNavigationAudioPlayer(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the arguments are null or lack "id", nothing is drawn.
        val id = entry.arguments?.getString("id") ?: return
        AudioPlayerScreen(
            trackId = id,
            onBack  = { navController.popBackStack() },
        )
    }
}
