/*
 * Wraps the about screen as a navigation destination whose back action pops the back stack.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.AboutScreen

class AboutScreenContent(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Back pops one entry, so it returns to whichever screen opened about.
        AboutScreen(onBack = { navController.popBackStack() })
    }
}
