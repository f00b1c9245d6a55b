package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.ui.viewmodel.YoutubeViewModel

/**
 * YouTube search: the field with its recent queries, then the results (or the recommendations
 * built from the history). Every action on a result first stores the film.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YoutubeScreen(vm: YoutubeViewModel, filmVm: FilmViewModel, onPlay: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { FilmRepository(context.applicationContext) }
    val focusManager = LocalFocusManager.current
    val mode by vm.mode.collectAsState()
    val films by vm.films.collectAsState()
    val recentQueries by vm.recentQueries.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isLoadingMore by vm.isLoadingMore.collectAsState()
    val isRefreshing by vm.isRefreshing.collectAsState()
    val error by vm.error.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }

    val search: (String) -> Unit = { q ->
        query = q
        vm.search(q)
        // A blank query changes nothing, so the field keeps its focus.
        if (q.isNotBlank()) focusManager.clearFocus()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.youtube_search_hint)) },
            singleLine = true,
            trailingIcon = {
                Row {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = {
                            query = ""
                            vm.clearSearch()
                        }) {
                            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.youtube_clear))
                        }
                    }
                    IconButton(onClick = { search(query) }) {
                        Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.youtube_search))
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search(query) }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .onFocusChanged { focused = it.isFocused }
        )
        if ((focused || query.isEmpty()) && recentQueries.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                items(recentQueries) { recent ->
                    SuggestionChip(
                        onClick = { search(recent) },
                        label = { Text(recent, maxLines = 1) },
                        icon = { Icon(Icons.Outlined.History, contentDescription = null) }
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                isLoading -> CircularProgressIndicator()
                error -> Column(
                    modifier = Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.youtube_error),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Button(onClick = { vm.retry() }, modifier = Modifier.padding(top = 16.dp)) {
                        Text(stringResource(R.string.youtube_retry))
                    }
                }
                mode == YoutubeViewModel.Mode.EMPTY -> Text(
                    text = stringResource(R.string.youtube_empty_hint),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(32.dp)
                )
                else -> PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = { vm.refresh() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    YoutubeResults(
                        films = films,
                        recommendations = mode == YoutubeViewModel.Mode.RECOMMENDATIONS,
                        isLoadingMore = isLoadingMore,
                        onLoadMore = { vm.loadMore() },
                        tile = { film ->
                            FilmTile(
                                context = context,
                                film = film,
                                onOpen = { OpenFilmAction(scope, repo, film, onPlay)() },
                                progressFraction = watchProgressOf(film)
                            )
                            FilmActionRow(
                                film = film,
                                onPlay = OpenFilmAction(scope, repo, film, onPlay),
                                onMarkWatched = MarkWatchedAction(scope, repo, film),
                                onMarkUnwatched = MarkUnwatchedAction(scope, repo, film),
                                onToggleLiked = ToggleLikedAction(scope, repo, film),
                                onDownload = DownloadFilmAction(scope, repo, film, filmVm)
                            )
                        }
                    )
                }
            }
        }
    }
}

/** The result list; reaching its end asks for the next page. */
@Composable
private fun YoutubeResults(
    films: List<Film>,
    recommendations: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    tile: @Composable (Film) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (recommendations) {
            item(key = "recommended") {
                Text(
                    text = stringResource(R.string.youtube_recommended),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
        }
        items(
            count = films.size,
            key = ItemKeyLambda({ (it as Film).videoId }, films),
            contentType = ItemContentTypeLambda(DefaultContentType, films)
        ) { index -> tile(films[index]) }
        // Composed only when the list's end comes into view; a new size means a new end.
        item(key = "end") {
            LaunchedEffect(films.size) { if (films.isNotEmpty()) onLoadMore() }
            if (isLoadingMore) {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
