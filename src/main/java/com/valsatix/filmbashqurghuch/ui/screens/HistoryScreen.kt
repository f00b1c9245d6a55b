package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

/** The watched films; a tap plays one again. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(vm: FilmViewModel, onPlay: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val films by vm.watchHistory.collectAsState()
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.history_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.screens_back))
                }
            }
        )
        if (films.isEmpty()) {
            EmptyListText(stringResource(R.string.history_empty))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(films, key = { it.videoId }) { film ->
                FilmTile(context = context, film = film, onOpen = onPlay, progressFraction = null)
            }
        }
    }
}
