/*
 * Each tab's route is compared with the current destination's route to mark the selected bar item,
 * and labelRes supplies its label.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import androidx.annotation.StringRes
import com.valsatix.filmbashqurghuch.R

/** Alt paneldiki asosiy bo'limlar: marshrut va nomi. */
enum class Tab(val route: String, @StringRes val labelRes: Int) {
    Home("home", R.string.tab_home),
    Youtube("youtube", R.string.tab_youtube),
    Downloads("downloads", R.string.tab_downloads),
    Favorites("favorites", R.string.tab_favorites),
    Settings("settings", R.string.tab_settings)
}
