/*
 * Toggles this film's videoId in the selection: the new set lacks the id if present, else adds it,
 * e.g. {a} with film a gives {}, with b gives {a, b}.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.runtime.MutableState
import com.valsatix.filmbashqurghuch.data.Film

internal class FilmSelectionToggle(
    private val activeSelection: Set<String>,
    private val film: Film,
    private val selectedState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedState.value = if (activeSelection.contains(film.videoId)) {
            activeSelection - film.videoId
        } else {
            activeSelection + film.videoId
        }
    }
}
