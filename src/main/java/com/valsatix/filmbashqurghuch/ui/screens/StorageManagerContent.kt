/*
 * Renders a storage dialog body that lists downloaded films with checkboxes and file sizes, a
 * select-all row, a selection summary, and Cancel/Delete buttons. Selection is not stored here.
 * The caller passes selectedFilms in and gets each change back through setSelectedFilms, so every
 * click builds a whole new set. The total size of the selection arrives already formatted. Delete
 * only calls setShowConfirm(true), which leaves confirmation and the actual removal to the caller,
 * while Cancel calls onDismiss.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.util.TextSanitizer

/**
 * The ColumnScope receiver means this must be called from inside a Column, though its own content
 * is laid out in a nested Column with 20dp padding.
 */
@Composable
internal fun ColumnScope.StorageManagerContent(
    downloaded: List<Film>,
    selectedFilms: Set<Film>,
    setSelectedFilms: (Set<Film>) -> Unit,
    formattedSelectedSize: String,
    currentLanguage: String,
    onDismiss: () -> Unit,
    setShowConfirm: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.padding(end = 12.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Icon(
                    Icons.Default.Storage,
                    null,
                    modifier = Modifier.padding(8.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Text(stringResource(R.string.storage_usage), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))

        // With no downloads, a centered message replaces the select-all row and the list, and the
        // button row below still renders.
        if (downloaded.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = stringResource(R.string.empty_downloads_title), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Only the counts are compared, so with 3 downloaded films and 3 selected this is
            // true, and the select-all row and its checkbox then show as checked.
            val allSelected = selectedFilms.size == downloaded.size
            // Clicking anywhere on the row clears the selection when everything is selected.
            // Otherwise, including a partial selection such as 1 of 3, it selects every downloaded
            // film.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = { setSelectedFilms(if (allSelected) emptySet() else downloaded.toSet()) })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox uses the new checked value it is given rather than allSelected, so
                // unchecking clears the selection and checking selects all films.
                Checkbox(checked = allSelected, onCheckedChange = { setSelectedFilms(if (it) downloaded.toSet() else emptySet()) })
                Spacer(Modifier.width(8.dp))
                // A language code of "ug" shows the Uyghur label, and any other value falls back
                // to English.
                Text(if (currentLanguage == "ug") "ھەممىنى تاللاش" else "Select All", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            // The list height is capped at 340dp, so a long list scrolls inside that space instead
            // of growing the dialog.
            LazyColumn(
                modifier = Modifier.heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keying items by videoId keeps each row's remembered size tied to its film when
                // the list changes order or loses entries.
                items(downloaded, key = { it.videoId }) { film ->
                    val selected = selectedFilms.any { it.videoId == film.videoId }
                    // The file size is looked up once per videoId instead of on every
                    // recomposition. A null result is shown as 0 bytes.
                    val size = remember(film.videoId) { FileUtil.getVideoFileSizeBytes(film) ?: 0L }
                    // The size is formatted again only when the byte count changes.
                    val formattedSize = remember(size) { FileUtil.formatSize(size) }
                    // The row click toggles this film. It copies the caller's set, removes every
                    // entry with this videoId or adds the film, and then passes the new set back.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = {
                                val newSet = selectedFilms.toMutableSet()
                                if (selected) newSet.removeIf { it.videoId == film.videoId } else newSet.add(film)
                                setSelectedFilms(newSet)
                            })
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox ignores its new checked value and toggles based on
                        // selected, using the same logic as the row click, so both always agree.
                        Checkbox(checked = selected, onCheckedChange = {
                            val newSet = selectedFilms.toMutableSet()
                            if (selected) newSet.removeIf { it.videoId == film.videoId } else newSet.add(film)
                            setSelectedFilms(newSet)
                        })
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            // The title is sanitized before display and cut to a single line, and
                            // the weighted column lets long titles shrink beside the checkbox.
                            Text(TextSanitizer.sanitizeUiText(film.title), maxLines = 1, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                            Text(
                                text = formattedSize,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
            // The summary line with the formatted total size appears only while at least one film
            // is selected.
            if (selectedFilms.isNotEmpty()) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                Text(
                    text = stringResource(R.string.storage_batch_delete_action, formattedSelectedSize),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take equal width through weight(1f).
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.action_cancel)) }
            val hasSelection = selectedFilms.isNotEmpty()
            // Delete is enabled only while something is selected. It uses the error color, and a
            // click only requests the confirmation step from the caller.
            Button(
                onClick = { setShowConfirm(true) },
                modifier = Modifier.weight(1f),
                enabled = hasSelection,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text(stringResource(R.string.action_delete))
            }
        }
    }
}
