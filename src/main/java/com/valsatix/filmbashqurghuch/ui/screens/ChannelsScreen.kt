/*
 * Lists the channels from ChannelViewModel.channels, each row with a round logo, its title, an
 * optional category and a remove button that calls viewModel.remove. A top-bar button opens
 * AddChannelDialog, and so does openAddDialog on first composition. The dialog watches the view
 * model's adding and error flows and sends the trimmed link or name and category to addByUrl.
 * Every way of closing the dialog also clears the view model's error, so the next opening starts
 * without an old message.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.ui.viewmodel.ChannelViewModel

/**
 * The followed channels with their remove buttons, and the dialog that adds one from a link, a
 * UC id, an @handle or a name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelsScreen(viewModel: ChannelViewModel, onBack: () -> Unit, openAddDialog: Boolean) {
    // collectAsState recomposes the list on each new emission of the channels flow.
    val channels by viewModel.channels.collectAsState()
    // rememberSaveable keeps the dialog open across rotation. openAddDialog only seeds the first
    // value, so a later change of the argument is not picked up.
    var showAdd by rememberSaveable { mutableStateOf(openAddDialog) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.channels_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.screens_back))
                }
            },
            actions = {
                IconButton(onClick = { showAdd = true }) {
                    Icon(Icons.Outlined.AddCircleOutline, contentDescription = stringResource(R.string.channels_add))
                }
            }
        )
        // The empty message sits above the LazyColumn, which is still composed and simply has no
        // items.
        if (channels.isEmpty()) {
            EmptyListText(stringResource(R.string.channels_empty))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keying by channelId keeps each row tied to its channel when others are removed. Two
            // channels with the same channelId would make the lazy list throw on the duplicate
            // key.
            items(channels, key = { it.channelId }) { channel ->
                ChannelRow(channel, onRemove = { viewModel.remove(channel) })
            }
        }
    }

    if (showAdd) {
        // The same onClose serves dismissal, Cancel and a successful add. It hides the dialog and
        // clears the error together.
        AddChannelDialog(viewModel, onClose = {
            showAdd = false
            viewModel.clearError()
        })
    }
}

/**
 * One followed channel: a 44 dp round logo, the title on one line, the category if it has one, and
 * a delete button that only calls onRemove.
 */
@Composable
private fun ChannelRow(channel: Channel, onRemove: () -> Unit) {
    // Read once so the box background and both of Coil's placeholder and error painters use the
    // same color.
    val placeholder = MaterialTheme.colorScheme.primaryContainer
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping before background makes both the colored fill and the image circular. The fill
        // shows through while the logo loads or if it fails.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(placeholder)
        ) {
            // Coil loads the logo asynchronously. A failed load draws the same flat color as the
            // placeholder, so a broken logo looks like one still loading.
            AsyncImage(
                model = channel.channelLogoUrl,
                contentDescription = null,
                placeholder = ColorPainter(placeholder),
                error = ColorPainter(placeholder),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts all width left over, which keeps the delete button pinned at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            // A blank category, including one of only spaces, adds no second line.
            if (channel.category.isNotBlank()) {
                Text(
                    text = channel.category,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        IconButton(onClick = onRemove) {
            Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.channels_remove))
        }
    }
}

/** Adds and closes on success; while adding a progress bar shows, a failure shows its message. */
@Composable
private fun AddChannelDialog(viewModel: ChannelViewModel, onClose: () -> Unit) {
    // adding and error are view-model flows, so the progress bar and message follow the add even
    // across recomposition of this dialog.
    val adding by viewModel.adding.collectAsState()
    val error by viewModel.error.collectAsState()
    // Both fields survive rotation through rememberSaveable. They start empty again each time the
    // dialog leaves and re-enters composition.
    var input by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    // Confirm is enabled only for non-blank input and while no add is running, which stops a
    // second add from starting during one in flight. It clears the old error first, then passes
    // both fields trimmed, so "  @name " is sent as "@name". The dialog closes through the
    // callback given to addByUrl.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.channels_add)) },
        text = {
            Column {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text(stringResource(R.string.channels_input_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = category,
                    onValueChange = { category = it },
                    label = { Text(stringResource(R.string.channels_category_label)) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )
                // The bar is indeterminate: it only shows that an add is running, not how far
                // along it is.
                if (adding) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                }
                // The message stays until clearError is called. Confirm and closing both call it,
                // so a stale failure does not linger over a new attempt.
                error?.let { message ->
                    Text(
                        // The repository reports an unknown channel as "not_found"; other
                        // messages come from the network and are shown as they are.
                        text = if (message == "not_found") stringResource(R.string.channel_not_found) else message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.clearError()
                    viewModel.addByUrl(input.trim(), category.trim()) { onClose() }
                },
                enabled = input.isNotBlank() && !adding
            ) { Text(stringResource(R.string.channels_add_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) }
        }
    )
}
