/*
 * Shows the channel list backed by the shared ChannelViewModel and pops the navigation stack on
 * back. The route's "openAdd" argument decides whether the add dialog starts open.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valsatix.filmbashqurghuch.ui.screens.ChannelsScreen
import com.valsatix.filmbashqurghuch.ui.viewmodel.ChannelViewModel

class AppNavigationChannels(
    private val channelVm: ChannelViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = ChannelsScreen(
        viewModel = channelVm,
        onBack    = { navController.popBackStack() },
        openAddDialog = entry.arguments?.getString("openAdd") == "1",
    )
}
