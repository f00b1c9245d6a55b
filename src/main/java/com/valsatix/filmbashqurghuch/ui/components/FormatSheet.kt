/*
 * Bottom sheet that lists download formats for one video and hands the tapped one back. A suspend
 * loader fills a nullable list in state, and the sheet switches between a spinner (null), a "none"
 * message (empty) and up to two sections. Each section is drawn by FormatSection, which sends a
 * tapped row's format to the audio or video callback of its group. Closing by gesture or by the
 * Cancel button both go to onDismiss.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import java.util.Locale

/**
 * Yuklab olish formatini tanlash varaqasi. Formats are loaded once per videoId; audio rows come
 * first, then the video heights. A null list means loading is still running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormatSheet(
    videoId: String,
    formatsLoader: suspend (String) -> List<FilmDownloader.DownloadFormat>,
    onDownloadVideo: (FilmDownloader.DownloadFormat) -> Unit,
    onDownloadAudio: (FilmDownloader.DownloadFormat) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on videoId, so a different video starts again from null and shows the spinner, not the
    // previous video's list.
    var formats by remember(videoId) { mutableStateOf<List<FilmDownloader.DownloadFormat>?>(null) }
    // Restarts when videoId changes and is cancelled when the sheet leaves composition; errors
    // from the loader are not caught here.
    LaunchedEffect(videoId) { formats = formatsLoader(videoId) }

    // Read here, outside the sheet's own window, so a finished load recomposes this function and
    // hands the list to the sheet.
    val list = formats
    // The sheet only asks to close through onDismiss; the caller must drop it from composition for
    // it to disappear.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                text = stringResource(R.string.formats_title),
                style = MaterialTheme.typography.titleLarge
            )
            when {
                list == null -> Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                list.isEmpty() -> Text(
                    text = stringResource(R.string.formats_none),
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                else -> {
                    // partition keeps the loader's order inside each group, e.g. [720p, m4a, 360p]
                    // gives audio [m4a] and video [720p, 360p].
                    val (audio, video) = list.partition { it.isAudio }
                    // A list holding only audio or only video shows just that section, never an
                    // empty heading.
                    if (audio.isNotEmpty()) {
                        FormatSection(stringResource(R.string.formats_audio), audio, onDownloadAudio)
                    }
                    if (video.isNotEmpty()) {
                        FormatSection(stringResource(R.string.formats_video), video, onDownloadVideo)
                    }
                }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.action_cancel))
            }
        }
    }
}

/**
 * Titled group of full-width rows; tapping anywhere on a row passes that row's format to onClick,
 * and the label's weight pushes the size to the right edge.
 */
@Composable
private fun FormatSection(
    title: String,
    formats: List<FilmDownloader.DownloadFormat>,
    onClick: (FilmDownloader.DownloadFormat) -> Unit
) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
    formats.forEach { format ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick(format) }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(format.label, modifier = Modifier.weight(1f))
            // Size 0 means it could not be estimated, so nothing is shown.
            if (format.estSizeBytes > 0) {
                // Binary megabytes to one decimal, e.g. 15,728,640 bytes / 1,048,576 = 15.0 MB;
                // Locale.US keeps the dot separator in every app language.
                Text(
                    text = String.format(Locale.US, "%.1f MB", format.estSizeBytes / (1024.0 * 1024.0)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
