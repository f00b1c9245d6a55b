package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.ui.components.NewFilmsDialog
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

/**
 * The films of the followed channels from the last 30 days, newest first, narrowed by the filter
 * chips. The badge button opens the new-films dialog for the films shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: FilmViewModel, onPlay: (String) -> Unit, onAddChannel: () -> Unit) {
    val context = LocalContext.current
    val films by vm.recentUnwatchedFilms.collectAsState()
    // downloadAll reads activeFilms.value, which follows the database only while it is collected.
    vm.activeFilms.collectAsState()
    val isRefreshing by vm.isRefreshing.collectAsState()
    val activeFilter = remember { mutableStateOf<HomeFilter?>(null) }
    val shown = remember(films, activeFilter.value) { films.filteredBy(activeFilter.value) }
    var showNewFilms by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            actions = {
                if (shown.isNotEmpty()) {
                    IconButton(onClick = { showNewFilms = true }) {
                        BadgedBox(badge = { Badge { Text(shown.size.toString()) } }) {
                            Icon(Icons.Outlined.NewReleases, contentDescription = stringResource(R.string.home_new_films))
                        }
                    }
                    IconButton(onClick = { vm.downloadAll() }) {
                        Icon(Icons.Outlined.DownloadForOffline, contentDescription = stringResource(R.string.home_download_all))
                    }
                }
                IconButton(onClick = onAddChannel) {
                    Icon(Icons.Outlined.AddCircleOutline, contentDescription = stringResource(R.string.channels_add))
                }
            }
        )
        FilterRow(activeFilter)
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                if (shown.isEmpty()) {
                    item { HomeEmptyState(noFilms = films.isEmpty(), onAddChannel = onAddChannel) }
                }
                items(
                    count = shown.size,
                    key = ItemKeyLambda({ (it as Film).videoId }, shown),
                    contentType = ItemContentTypeLambda(DefaultContentType, shown)
                ) { index ->
                    val film = shown[index]
                    FilmTile(context = context, film = film, onOpen = onPlay, progressFraction = watchProgressOf(film))
                    FilmActionRow(
                        film = film,
                        onPlay = OpenFilm(onPlay, film),
                        onMarkWatched = MarkWatched(vm, film),
                        onMarkUnwatched = MarkUnwatched(vm, film),
                        onToggleLiked = ToggleLiked(vm, film),
                        onDownload = RequestDownload(vm, film)
                    )
                }
            }
        }
    }

    if (showNewFilms && shown.isNotEmpty()) {
        NewFilmsDialog(
            films = shown,
            onDismiss = { showNewFilms = false },
            onOpen = onPlay,
            onMarkWatched = { marked ->
                vm.markWatchedBulk(marked)
                // Nothing is left to list once every film was marked.
                if (marked.size == shown.size) showNewFilms = false
            }
        )
    }
}

/** No films at all leads to adding a channel; an empty filter period just says so. */
@Composable
private fun HomeEmptyState(noFilms: Boolean, onAddChannel: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(if (noFilms) R.string.home_empty else R.string.home_empty_filter),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        if (noFilms) {
            Button(onClick = onAddChannel) { Text(stringResource(R.string.channels_add)) }
        }
    }
}
