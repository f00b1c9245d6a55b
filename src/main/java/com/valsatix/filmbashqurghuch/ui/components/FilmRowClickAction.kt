package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.runtime.MutableState
import com.valsatix.filmbashqurghuch.data.Film

/**
 * A row acts differently based on whether the list is currently in "Selection Mode".
 * With selections active, clicking the body of an item toggles its selection.
 * Otherwise, a regular tap dismisses the dialog and opens the chosen video.
 */
internal class FilmRowClickAction(
    private val activeSelection: Set<String>,
    private val film: Film,
    private val onDismiss: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val selectedState: MutableState<Set<String>>
) : () -> Unit {
    /**
     * A non-empty selection means selection mode is active. While in that mode, a tap never opens
     * a video.
     */
    override fun invoke() {
        if (activeSelection.isNotEmpty()) {
            selectedState.value = if (activeSelection.contains(film.videoId)) {
                activeSelection - film.videoId
            } else {
                activeSelection + film.videoId
            }
        } else {
            // The dialog is closed before onOpen receives the film's videoId.
            onDismiss()
            onOpen(film.videoId)
        }
    }
}
