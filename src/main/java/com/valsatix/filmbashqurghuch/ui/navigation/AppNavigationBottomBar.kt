package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Bottom bar with one item per tab; icons are matched to tabs by index. Navigating pops back to
 * the start destination and restores the tab's saved state, so each tab exists only once.
 */
@Composable
fun appNavigationBottomBar(
    tabs: List<Tab>,
    navController: NavHostController,
    currentEntry: NavBackStackEntry?,
    icons: List<ImageVector>,
    downloadingCount: Int
) {
    NavigationBar {
        // icons must hold at least as many entries as tabs, in the same order. A shorter list
        // throws on the missing index.
        tabs.forEachIndexed { index, tab ->
            val label = stringResource(tab.labelRes)
            NavigationBarItem(
                selected = currentEntry?.destination?.route == tab.route,
                onClick = {
                    navController.navigate(tab.route) {
                        // Popping to the start destination, with its state saved, keeps the back
                        // stack from growing as the user switches tabs.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        // Tapping the tab that is already shown does not push a second copy of it.
                        launchSingleTop = true
                        // The tab's back stack saved on leaving is brought back, so it reopens
                        // where it was left.
                        restoreState = true
                    }
                },
                icon = {
                    // Faol yuklashlar soni faqat Yuklamalar bo'limida ko'rsatiladi
                    if (tab == Tab.Downloads && downloadingCount > 0) {
                        BadgedBox(badge = { Badge { Text(downloadingCount.toString()) } }) {
                            Icon(icons[index], contentDescription = null)
                        }
                    } else {
                        Icon(icons[index], contentDescription = null)
                    }
                },
                label = { Text(label) }
            )
        }
    }
}
