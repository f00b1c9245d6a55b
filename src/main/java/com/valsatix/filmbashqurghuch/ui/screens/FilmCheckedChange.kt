/*
 * Callback for a checked-change event that puts the film into the shared selection set when
 * checked and removes it when unchecked.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.runtime.MutableState
import com.valsatix.filmbashqurghuch.data.Film

internal class FilmCheckedChange(
    private val film: Film,
    private val selectedFilms: MutableState<Set<Film>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Assigning a new set lets the state register a change.
        selectedFilms.value = if (checked) selectedFilms.value + film else selectedFilms.value - film
    }
}
