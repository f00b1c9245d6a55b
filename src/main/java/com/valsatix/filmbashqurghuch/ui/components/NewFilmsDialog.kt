/*
 * Dialog that lists new films and lets the user mark some or all of them watched. The selection is
 * a set of videoIds in state; each composition intersects it with the current films to get
 * activeSelection, which drives the select-all chip, the row icons, the row and circle actions and
 * the mark button. The list is lazy and keyed by videoId. Marking sends films to onMarkWatched and
 * clears the selection, but closing is left to onDismiss.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.util.TextSanitizer

/**
 * The new films in a list. A tap on a row opens the film; the circle selects it, and while any
 * film is selected a row tap selects too. The button marks the selected films watched, or all
 * of them when none is selected.
 */
@Composable
fun NewFilmsDialog(
    films: List<Film>,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    onMarkWatched: (List<Film>) -> Unit
) {
    // Stores ids rather than Film objects, so the selection still matches when the caller passes a
    // new list with the same ids; plain remember loses it when the dialog leaves composition.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    // Films that left the list (marked elsewhere) drop out of the selection.
    val activeSelection = selectedState.value.filterTo(mutableSetOf()) { id -> films.any { it.videoId == id } }
    // An empty list is never "all selected"; otherwise 0 == 0 would highlight the chip with
    // nothing to select.
    val allSelected = films.isNotEmpty() && activeSelection.size == films.size
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(28.dp)) {
            Column(modifier = Modifier.padding(vertical = 16.dp)) {
                Text(
                    text = stringResource(R.string.new_films_title, films.size),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
                // When everything is selected, a tap clears the selection; otherwise it selects
                // every current film, e.g. 2 of 5 selected becomes 5 of 5.
                Surface(
                    onClick = {
                        selectedState.value = if (allSelected) emptySet() else films.mapTo(mutableSetOf()) { it.videoId }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(50),
                    color = if (allSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                ) {
                    NewFilmsDialogSelectAllRow(allSelected)
                }
                // The 360dp cap makes a long list scroll inside the card, so the buttons below
                // stay on screen.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(
                        count = films.size,
                        key = { index -> films[index].videoId },
                        contentType = NewFilmsItemsContentTypeAt({ null }, films)
                    ) { index ->
                        val film = films[index]
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = FilmRowClickAction(activeSelection, film, onDismiss, onOpen, selectedState))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(onClick = FilmSelectionToggle(activeSelection, film, selectedState)) {
                                // The circle reflects membership in the filtered selection, not
                                // the raw stored set.
                                NewFilmRowSelectionIcon(film.videoId in activeSelection)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = TextSanitizer.sanitizeUiText(film.title),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // A blank channel title leaves the row with the title line alone.
                                if (film.channelTitle.isNotBlank()) {
                                    Text(
                                        text = film.channelTitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
                    // With nothing selected every listed film is sent; otherwise only the selected
                    // ones, in list order. The selection is then cleared, and the dialog stays
                    // open unless the caller removes it.
                    Button(onClick = {
                        onMarkWatched(if (activeSelection.isEmpty()) films else films.filter { it.videoId in activeSelection })
                        selectedState.value = emptySet()
                    }) {
                        NewFilmsDialogMarkButtonContent(activeSelection)
                    }
                }
            }
        }
    }
}
