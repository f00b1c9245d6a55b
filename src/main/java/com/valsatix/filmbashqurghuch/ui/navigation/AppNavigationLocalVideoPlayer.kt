/*
 * Shows the local video player for the back-stack entry's "id" argument, and pops the navigation
 * stack when that screen asks to go back.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.LocalVideoPlayerScreen

class AppNavigationLocalVideoPlayer(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the arguments are null or lack "id", this destination stays blank.
        val id = entry.arguments?.getString("id") ?: return
        LocalVideoPlayerScreen(
            trackId = id,
            onBack  = { navController.popBackStack() },
        )
    }
}
