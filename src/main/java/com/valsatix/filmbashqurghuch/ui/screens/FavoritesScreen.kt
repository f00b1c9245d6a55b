/*
 * Shows the view model's likedFilms as FilmTile rows, each given that film's watch progress, with
 * a single line of text when the list is empty. A tap passes the film's id to onMovieClick.
 * EmptyListText is internal so other screens in the package can reuse it, as the channels screen
 * does.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

/** The liked films; a tap opens one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(vm: FilmViewModel, onMovieClick: (String) -> Unit) {
    val context = LocalContext.current
    // Each emission of likedFilms recomposes the list, so unliking elsewhere removes the tile
    // here.
    val films by vm.likedFilms.collectAsState()
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.favorites_title)) })
        if (films.isEmpty()) {
            EmptyListText(stringResource(R.string.favorites_empty))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keyed by videoId, so a duplicate id in the list would make the lazy list throw.
            // Progress is computed per tile by watchProgressOf.
            items(films, key = { it.videoId }) { film ->
                FilmTile(context = context, film = film, onOpen = onMovieClick, progressFraction = watchProgressOf(film))
            }
        }
    }
}

/** The one line an empty list shows. */
@Composable
internal fun EmptyListText(text: String) {
    // Full width, centered and padded 32 dp, so the line sits in the middle whatever its length.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp)
    )
}
