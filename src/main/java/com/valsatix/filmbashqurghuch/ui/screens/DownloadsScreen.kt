/*
 * Shows downloads from FilmViewModel in two sections: every entry whose state is not 2, and the
 * finished files. Each section has its own row composable. One MutableState<Set<Film>> holds the
 * selection and is written by finished rows and by the storage manager dialog. The top bar becomes
 * a selection bar only when the set is non-empty and the manager is closed. Deleting a selection
 * always passes through a confirmation that snapshots the set, calls vm.deleteDownloads, then
 * closes the manager and clears the selection. Opening a finished file routes to the audio or
 * local video callback by its extension.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.util.LocaleHelper
import com.valsatix.filmbashqurghuch.util.TextSanitizer

/**
 * Extensions are stored lowercase without a dot and compared against downloadExt.lowercase(), so
 * "MP3" counts as audio too.
 */
private val AUDIO_EXTS = setOf("mp3", "m4a")

/**
 * Running, queued, paused and failed downloads, then the downloaded files. A long press starts
 * selecting downloaded files; the storage manager selects among them too, and both delete the
 * selection after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun DownloadsScreen(
    vm: FilmViewModel,
    onVideoClick: (String) -> Unit,
    onAudioClick: (String) -> Unit,
    onLocalVideoClick: (String) -> Unit
) {
    val context = LocalContext.current
    val downloads by vm.downloads.collectAsState()
    // Anything not in state 2 lands in the in-progress section, which includes queued (5), paused
    // (4) and failed (3) entries.
    val downloading = downloads.filter { it.downloadState != 2 }
    val downloaded by vm.downloaded.collectAsState()
    // The MutableState object itself is kept, not delegated, so it can be handed to rows and the
    // manager, which write the set directly.
    val selectedFilms = remember { mutableStateOf(setOf<Film>()) }
    // Plain remember: the manager, the confirmation and the selection all reset on rotation.
    var showStorage by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // The manager selects among files too. While it is open the normal bar stays, even with films
    // picked, so the selection bar does not appear behind the dialog.
    val selecting = selectedFilms.value.isNotEmpty() && !showStorage

    // Keeps the selection to films still downloaded, as their current rows.
    LaunchedEffect(downloaded) {
        // The match is by videoId, not by Film equality, since a new emission can carry changed
        // Film objects. For example, a selection {A, B} against a new list [A', C] becomes {A'}: B
        // is gone and A is swapped for its new row.
        val ids = selectedFilms.value.mapTo(mutableSetOf()) { it.videoId }
        selectedFilms.value = downloaded.filterTo(mutableSetOf()) { it.videoId in ids }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (selecting) {
            // The selection bar's title is the count of selected films, through a format resource.
            TopAppBar(
                title = { Text(stringResource(R.string.downloads_selected, selectedFilms.value.size)) },
                navigationIcon = {
                    IconButton(onClick = { selectedFilms.value = emptySet() }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.screens_back))
                    }
                },
                actions = {
                    IconButton(onClick = { showConfirm = true }) {
                        Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.action_delete))
                    }
                }
            )
        } else {
            TopAppBar(
                title = { Text(stringResource(R.string.downloads_title)) },
                actions = {
                    IconButton(onClick = { showStorage = true }) {
                        Icon(Icons.Outlined.Storage, contentDescription = stringResource(R.string.storage_usage))
                    }
                }
            )
        }
        // The empty hint appears only when both sections would be empty.
        if (downloading.isEmpty() && downloaded.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.empty_downloads_title), style = MaterialTheme.typography.titleMedium)
                Text(
                    text = stringResource(R.string.downloads_empty_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            if (downloading.isNotEmpty()) {
                // Section headers use fixed string keys. In-progress rows use "d_" + videoId, so
                // their keys stay distinct from finished rows keyed by the bare videoId, even for
                // the same film.
                item(key = "downloading") { SectionTitle(stringResource(R.string.downloads_in_progress)) }
                items(downloading, key = { "d_" + it.videoId }) { film ->
                    DownloadingRow(film, vm, onClick = { onVideoClick(film.videoId) })
                }
            }
            if (downloaded.isNotEmpty()) {
                item(key = "downloaded") { SectionTitle(stringResource(R.string.downloads_done)) }
                items(downloaded, key = { it.videoId }) { film ->
                    val isSelected = selectedFilms.value.any { it.videoId == film.videoId }
                    // The extension decides the route: mp3 or m4a opens the audio player by id,
                    // and anything else opens the local video player.
                    DownloadedRow(
                        film = film,
                        selecting = selecting,
                        isSelected = isSelected,
                        selectedFilms = selectedFilms,
                        onOpen = {
                            if (film.downloadExt.lowercase() in AUDIO_EXTS) onAudioClick(film.videoId)
                            else onLocalVideoClick(film.videoId)
                        }
                    )
                }
            }
        }
    }

    // The one way to leave the manager: it hides the dialog and always empties the selection.
    // Dismissal uses it, and so does a confirmed delete.
    val closeStorage = {
        showStorage = false
        selectedFilms.value = emptySet()
    }
    // The manager steps aside while the confirmation asks, and comes back if it is cancelled.
    if (showStorage && !showConfirm) {
        // The total is recomputed from the files on disk each time the set changes. Missing files
        // count as 0, so 1 048 576 bytes plus a gone file formats as "1.0 MB".
        val selectedSize = remember(selectedFilms.value) {
            selectedFilms.value.sumOf { FileUtil.getVideoFileSizeBytes(it) ?: 0L }
        }
        // The saved language is read once each time the dialog enters composition and passed to
        // the manager as it stands.
        val language = remember { LocaleHelper.getSavedLanguage(context) }
        // Tapping outside calls closeStorage, which drops whatever was picked in the manager.
        Dialog(onDismissRequest = closeStorage) {
            Surface(shape = RoundedCornerShape(28.dp), tonalElevation = 6.dp) {
                Column {
                    // The manager writes the selection through the setter. Setting showConfirm
                    // hides this dialog through the condition above until the confirmation closes.
                    StorageManagerContent(
                        downloaded = downloaded,
                        selectedFilms = selectedFilms.value,
                        setSelectedFilms = { selectedFilms.value = it },
                        formattedSelectedSize = FileUtil.formatSize(selectedSize),
                        currentLanguage = language,
                        onDismiss = closeStorage,
                        setShowConfirm = { showConfirm = it }
                    )
                }
            }
        }
    }
    if (showConfirm) {
        // The list is snapshotted for this composition, so the count in the message and the films
        // passed to deleteDownloads are the same set.
        val toDelete = selectedFilms.value.toList()
        // Cancel only hides the confirmation: the manager, if it was open, comes back with its
        // selection intact. Delete closes both and also clears a selection made from the selection
        // bar.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text(stringResource(R.string.downloads_delete_title)) },
            text = { Text(stringResource(R.string.downloads_delete_message, toDelete.size)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteDownloads(toDelete)
                    showConfirm = false
                    closeStorage()
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}

/**
 * Header label above each section, in the primary color.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/** State 1 runs (progress, size, speed, pause), 5 waits, 4 is paused and 3 failed (resume). */
@Composable
private fun DownloadingRow(film: Film, vm: FilmViewModel, onClick: () -> Unit) {
    // Tapping anywhere in a row calls onClick, which the screen maps to onVideoClick with the
    // film's id, whatever its state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = TextSanitizer.sanitizeUiText(film.title),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // fileSize is run through FileUtil.formatSize in steps of 1024, so 1536 becomes
                // "1.5 KB". Paused rows use it too.
                val size = FileUtil.formatSize(film.fileSize)
                Text(
                    text = when (film.downloadState) {
                        // The fraction is scaled and truncated by toInt, so 0.427 shows as "42%".
                        // The speed goes through the same byte formatter with "/s" added.
                        1 -> "${(film.downloadProgress * 100).toInt()}% • $size • ${FileUtil.formatSize(film.downloadSpeed)}/s"
                        5 -> stringResource(R.string.downloads_queued)
                        4 -> stringResource(R.string.downloads_paused) + " • $size"
                        else -> stringResource(R.string.downloads_failed)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (film.downloadState == 3) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Only a running download gets pause, and failed or paused ones get resume. A queued
            // row has no second button, only delete.
            when (film.downloadState) {
                1 -> IconButton(onClick = { vm.pauseDownload(film) }) {
                    Icon(Icons.Outlined.Pause, contentDescription = stringResource(R.string.downloads_pause))
                }
                3, 4 -> IconButton(onClick = { vm.resumeDownload(film) }) {
                    Icon(Icons.Outlined.PlayArrow, contentDescription = stringResource(R.string.downloads_resume))
                }
            }
            // Per-row delete calls the view model straight away, with no confirmation.
            IconButton(onClick = { vm.deleteDownload(film) }) {
                Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.action_delete))
            }
        }
        if (film.downloadState == 1) {
            // coerceIn keeps the bar in 0..1 even if a reported fraction falls outside it.
            LinearProgressIndicator(
                progress = { film.downloadProgress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            )
        }
    }
}

/** A downloaded file: a tap opens it, or while selecting flips its selection; a long press selects. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DownloadedRow(
    film: Film,
    selecting: Boolean,
    isSelected: Boolean,
    selectedFilms: MutableState<Set<Film>>,
    onOpen: () -> Unit
) {
    // The same toggle serves a tap while selecting and any long press. The first long press on an
    // unselected row is what starts selection mode.
    val toggle = FilmSelectionToggle(isSelected, film, selectedFilms)
    val placeholder = MaterialTheme.colorScheme.surfaceVariant
    // The disk size is read again only when localPath changes. If the file is missing or has no
    // path, the stored fileSize is shown instead.
    val size = remember(film.localPath) { FileUtil.getVideoFileSizeBytes(film) } ?: film.fileSize
    // combinedClickable gives a tap and a long press separate handlers. The tap opens the file
    // unless selecting, and the long press always toggles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = if (selecting) toggle else onOpen, onLongClick = toggle)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (selecting) {
            // The checkbox appears only in selection mode and writes the same shared set as the
            // row toggle.
            Checkbox(checked = isSelected, onCheckedChange = FilmCheckedChange(film, selectedFilms))
        }
        Box(
            modifier = Modifier
                .size(width = 112.dp, height = 63.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(placeholder),
            contentAlignment = Alignment.Center
        ) {
            FilmThumbnail(film, placeholder)
            // Audio files get a note icon drawn over the thumbnail in the centered box.
            if (film.downloadExt.lowercase() in AUDIO_EXTS) {
                Icon(Icons.Outlined.MusicNote, contentDescription = null)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = TextSanitizer.sanitizeUiText(film.title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped before joining. A film with a blank channel shows just the
            // size, for example "12.3 MB", with no leading separator.
            Text(
                text = listOf(film.channelTitle, FileUtil.formatSize(size)).filter { it.isNotBlank() }.joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
    }
}
