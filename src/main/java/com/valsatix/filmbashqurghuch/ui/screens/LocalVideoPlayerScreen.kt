package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.data.WatchState
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import kotlinx.coroutines.launch

/** Plays a downloaded video from its local file. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalVideoPlayerScreen(trackId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { FilmRepository(context) }
    var film by remember { mutableStateOf<Film?>(null) }
    var error by remember { mutableStateOf(false) }
    val resumePosition = remember { longArrayOf(0L) }

    LaunchedEffect(trackId) {
        val f = repo.loadDownloaded(trackId, resumePosition)
        if (f?.localPath.isNullOrEmpty()) error = true
        film = f
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(film?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                val f = film
                val path = f?.localPath
                if (error) {
                    Text(stringResource(R.string.play_error), color = MaterialTheme.colorScheme.error)
                } else if (f != null && path != null) {
                    ExoPlayerView(
                        url = path,
                        isVideoOnly = false,
                        mimeType = null,
                        audioUrl = null,
                        resumePosition = resumePosition,
                        subtitleUrl = null,
                        onProgress = { pct -> scope.launch { repo.updateProgress(f, pct) } },
                        onError = { error = true },
                        notificationTitle = f.title
                    )
                }
            }
        }
    }
}

/** The film by id; a half-watched one gets its resume position, as in the streaming player. */
internal suspend fun FilmRepository.loadDownloaded(trackId: String, resumePosition: LongArray): Film? {
    val f = getFilm(trackId)
    if (f != null && f.watchState == WatchState.PARTIAL) {
        resumePosition[0] = (f.watchProgress * f.durationSec * 1000L).toLong()
    }
    return f
}
