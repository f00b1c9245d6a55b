/*
 * Plays one downloaded track, looked up by id through a FilmRepository built for this screen. It
 * shows the title and channel above an ExoPlayerView of fixed height that is fed the film's local
 * file path. Loading runs in a LaunchedEffect keyed on the id. Player progress is turned into a
 * fraction of the film's duration and written back through the same repository. A missing path or
 * a player error replaces the player with an error message.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Plays a downloaded audio file: title, channel and the player's controls. Playback goes on in the
 * background, with the playback notification shown while the app is away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioPlayerScreen(trackId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository per screen instance, kept across recompositions, so the load and every
    // progress write use the same object.
    val repo = remember { FilmRepository(context) }
    var film by remember { mutableStateOf<Film?>(null) }
    var error by remember { mutableStateOf(false) }
    // A one-element LongArray rather than Compose state: it is passed to both loadDownloaded and
    // ExoPlayerView. A value written into slot 0 by one can be read by the other without causing a
    // recomposition.
    val resumePosition = remember { longArrayOf(0L) }

    // Keyed on trackId: a new id cancels a load still running and starts another, while
    // recompositions with the same id do not reload.
    LaunchedEffect(trackId) {
        val f = repo.loadDownloaded(trackId, resumePosition)
        // A null film and a film whose localPath is null or empty both count as errors. The film
        // is still stored, so its title and channel can show above the error text.
        if (f?.localPath.isNullOrEmpty()) error = true
        film = f
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Copying the state into locals lets the null checks below smart-cast f and path for
            // the rest of this composition.
            val f = film
            val path = f?.localPath
            // Until the load finishes, film is null and both texts render empty, so the layout
            // does not jump when they fill in.
            Text(f?.title ?: "", style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                f?.channelTitle ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(24.dp))
            // The error branch wins over the player. While loading (no film, no error) neither is
            // shown, only the spacer.
            if (error) {
                Text(stringResource(R.string.play_error), color = MaterialTheme.colorScheme.error)
            } else if (f != null && path != null) {
                // The player gets a fixed 160 dp strip across the full width, whatever the media
                // is.
                Box(modifier = Modifier.fillMaxWidth().height(160.dp)) {
                    // Worked example for onProgress: a report of 50 000 ms on a film of 200 s
                    // stores 50000 / (200 × 1000) = 0.25. A durationSec of 0 skips the write,
                    // which also avoids dividing by zero.
                    ExoPlayerView(
                        videoUrl = path,
                        playWhenReady = true,
                        title = f.title,
                        subtitle = f.channelTitle,
                        resumePosition = resumePosition,
                        posterUrl = f.thumbnail,
                        // The player reports milliseconds; the stored progress is a fraction of the
                        // known length (a feed's film may have none yet). The last report comes as the
                        // screen leaves, when its scope is cancelled: NonCancellable lets it be stored.
                        onProgress = { ms ->
                            if (f.durationSec > 0) scope.launch(NonCancellable) { repo.updateProgress(f, ms / (f.durationSec * 1000f)) }
                        },
                        onError = { error = true },
                        onRebuffer = {},
                        notificationTitle = f.title
                    )
                }
            }
        }
    }
}
