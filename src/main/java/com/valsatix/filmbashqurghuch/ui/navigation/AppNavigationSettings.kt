/*
 * Shows the settings screen and gives it both SettingsViewModel and the shared FilmViewModel. Its
 * three links navigate to the fixed routes "history", "channels" and "about".
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.SettingsScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.SettingsViewModel

class AppNavigationSettings(
    private val settingsVm: SettingsViewModel,
    private val filmVm: FilmViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, it: NavBackStackEntry,
    ) = SettingsScreen(
        vm             = settingsVm,
        filmVm         = filmVm,
        onHistory      = { navController.navigate("history") },
        onManageChannels = { navController.navigate("channels") },
        onAbout        = { navController.navigate("about") },
    )
}
