/*
 * Builds the app's root screen. It first shows a PIN overlay when the lock mode is app-wide and
 * the app is still locked. Otherwise it builds a Scaffold with a bottom tab bar, a snackbar host
 * and a NavHost that routes between tabs, players and secondary pages. Four view models are
 * created once here and passed to every destination, so all screens share their state. Overlays
 * for picking a download format and for a new version are drawn above the NavHost whenever their
 * state is non-null.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.network.UpdateChecker
import com.valsatix.filmbashqurghuch.ui.components.FormatSheet
import com.valsatix.filmbashqurghuch.ui.components.PinLockOverlay
import com.valsatix.filmbashqurghuch.ui.viewmodel.ChannelViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.SettingsViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.YoutubeViewModel
import com.valsatix.filmbashqurghuch.util.AppLockStore

@Composable
fun AppNavigation(
    sharedUrl: String? = null,
    onSharedUrlHandled: () -> Unit = {}
) {
    // The view models are obtained here, outside NavHost, so each route below receives these same
    // instances rather than ones scoped to its own back stack entry.
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    val filmVm: FilmViewModel = viewModel()
    val channelVm: ChannelViewModel = viewModel()
    val settingsVm: SettingsViewModel = viewModel()
    val ytVm: YoutubeViewModel = viewModel()

    // Snackbar koʻrsatish
    val snackMsg by filmVm.snack.collectAsState()
    // Qulflash rejimi: "app" bo'lsa ilova ochilganda PIN so'raladi
    val lockMode by settingsVm.lockMode.collectAsState()
    // Kept in rememberSaveable so the unlock survives a configuration change. It starts as false
    // on a fresh launch, so the PIN is asked again then.
    var appUnlocked by rememberSaveable { mutableStateOf(false) }
    // When this branch is taken, the early return below skips the effects and the Scaffold. A
    // shared URL is therefore not handled until after unlock, because sharedUrl stays pending as
    // the effect's key.
    if (lockMode == AppLockStore.MODE_APP && !appUnlocked) {
        PinLockOverlay(
            title = stringResource(R.string.lock_app_locked),
            onVerify = { settingsVm.checkPin(it) },
            onSuccess = { appUnlocked = true }
        )
        return
    }
    // Keyed on the message, so a new message restarts the effect and cancels a snackbar that is
    // still showing. clearSnack runs only after showSnackbar returns. Codes not listed are shown
    // as they are; for example, "invalid_link" becomes the localized string, while any other text
    // passes through unchanged.
    LaunchedEffect(snackMsg) {
        // Status kodlarini joriy tildagi xabarga o'giramiz
        snackMsg?.let { raw ->
            val msg = when (raw) {
                "download_started" -> context.getString(R.string.download_started)
                "download_failed"  -> context.getString(R.string.download_failed)
                "download_queued"  -> context.getString(R.string.download_queued)
                "invalid_link"     -> context.getString(R.string.invalid_link)
                else               -> raw
            }
            snackbarHostState.showSnackbar(msg)
            filmVm.clearSnack()
        }
    }
    // Tashqaridan ulashilgan havolalarni qayta ishlash (share intent)
    LaunchedEffect(sharedUrl) {
        // Null means nothing was shared. Because the effect is keyed on the URL, the same URL
        // arriving twice in a row does not start a second download unless the caller resets it
        // through onSharedUrlHandled.
        val url = sharedUrl ?: return@LaunchedEffect
        filmVm.downloadFromUrl(url)
        onSharedUrlHandled()
    }

    // Passed to the bottom bar, so its value follows the view model's flow on each recomposition.
    val downloadingCount by filmVm.downloadingCount.collectAsState()

    // tabs and icons are matched by index, so their order must stay the same in both lists.
    val tabs = listOf(
        Tab.Home,
        Tab.Youtube,
        Tab.Downloads,
        Tab.Favorites,
        Tab.Settings
    )

    val icons = listOf(
        Icons.Outlined.Home,
        Icons.Outlined.SmartDisplay,
        Icons.Outlined.Download,
        Icons.Outlined.FavoriteBorder,
        Icons.Outlined.Settings
    )

    val navBackStack by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStack?.destination?.route
    // Asosiy tabslar bo‘lmagan marshrutlarda (pleerlar, About) alt panel yashiriladi
    val showBottomBar = currentRoute in tabs.map { it.route }

    Scaffold(
        bottomBar = {
            // Yumshoq o‘tish animatsiyasi
            AnimatedVisibility(
                visible = showBottomBar,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Receives the current back stack entry, so the selected tab follows navigation
                // made from anywhere, not only taps on the bar.
                appNavigationBottomBar(
                    tabs = tabs,
                    navController = navController,
                    currentEntry = navBackStack,
                    icons = icons,
                    downloadingCount = downloadingCount
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->

        Box(Modifier.fillMaxSize().padding(innerPadding)) {

            NavHost(
                navController = navController,
                startDestination = Tab.Home.route
            ) {
                composable(Tab.Home.route) {
                    with(HomeScreenContent(filmVm, navController)) { invoke(it) }
                }
                composable(Tab.Youtube.route) {
                    // Collects lockMode again inside the destination and passes it as a State, so
                    // the screen reads the lock mode at its current value.
                    with(YoutubeScreenContent(settingsVm, ytVm, filmVm, navController, settingsVm.lockMode.collectAsState())) { invoke(it) }
                }
                composable(Tab.Downloads.route) {
                    // Here this is the destination's animated content scope and it is the
                    // NavBackStackEntry; both are passed to the returned function.
                    AppNavigationDownloads(filmVm, navController)(this, it)
                }

                // The id placeholder is read by the destination from the back stack entry.
                composable("audioplayer/{id}") {
                    AppNavigationAudioPlayer(navController)(this, it)
                }

                composable("localplayer/{id}") {
                    AppNavigationLocalVideoPlayer(navController)(this, it)
                }

                composable(Tab.Favorites.route) {
                    AppNavigationFavorites(filmVm, navController)(this, it)
                }

                // openAdd is an optional query argument. Navigating to plain "channels" uses the
                // default below.
                composable(
                    route = "channels?openAdd={openAdd}",
                    arguments = listOf(
                        navArgument("openAdd") {
                            // The default is the string "0", not a number, because no type is
                            // declared for this argument.
                            defaultValue = "0"
                        }
                    )
                ) {
                    AppNavigationChannels(channelVm, navController)(this, it)
                }

                composable(Tab.Settings.route) {
                    AppNavigationSettings(settingsVm, filmVm, navController)(this, it)
                }
                composable("about") {
                    with(AboutScreenContent(navController)) { invoke(it) }
                }
                composable("history") {
                    with(HistoryScreenContent(filmVm, navController)) { invoke(it) }
                }

                composable("player/{id}") {
                    with(PlayerScreenContent(navController, filmVm)) { invoke(it) }
                }
            }

            // Yuklab olish oldidan format tanlash varaqasi
            val confirmFormatFilm by filmVm.formatFilm.collectAsState()
            // The sheet stays shown while formatFilm is non-null. The extra true argument marks
            // the audio download path, and dismissal goes through the view model.
            confirmFormatFilm?.let { f ->
                FormatSheet(
                    videoId = f.videoId,
                    formatsLoader = { filmVm.getFormats(it) },
                    onDownloadVideo = { format -> filmVm.confirmDownload(f, format) },
                    onDownloadAudio = { format -> filmVm.confirmDownload(f, format, true) },
                    onDismiss = { filmVm.dismissFormat() }
                )
            }

            // Yangilanish tekshiruvi — mavjud bo'lsa dialog
            val updateInfo = remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
            // The Unit key runs the check once while this composable stays in the composition.
            // navigationUpdateCheck gets the state holder and fills it when it has something to
            // show.
            LaunchedEffect(Unit) {
                navigationUpdateCheck(context, updateInfo)
            }
            // The dialog is shown only while updateInfo holds a value. Dismissing it sets the
            // value back to null.
            updateInfo.value?.let { info ->
                UpdateDialog(
                    info = info,
                    onUpdate = {
                        runCatching {
                            // runCatching discards a failure such as no activity that can open the
                            // URL. onUpdate does not clear updateInfo, so the dialog stays open
                            // afterward.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                            )
                        }
                    },
                    onDismiss = { updateInfo.value = null }
                )
            }
        }
    }
}

/** Yangi versiya mavjudligi haqida dialog */
@Composable
private fun UpdateDialog(
    info: UpdateChecker.UpdateInfo,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or a tap outside calls onDismissRequest, which here is the same onDismiss that
    // clears updateInfo.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(28.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // The content receives onDismiss before onUpdate, so the argument order must match
            // that function's parameters.
            updateDialogContent(info, onDismiss, onUpdate)
        }
    }
}
