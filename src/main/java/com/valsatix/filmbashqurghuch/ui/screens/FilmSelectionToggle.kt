/*
 * Click callback that flips a film's membership in the shared selection set, based on the
 * selection flag it was given.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.runtime.MutableState
import com.valsatix.filmbashqurghuch.data.Film

internal class FilmSelectionToggle(
    private val isSelected: Boolean,
    private val film: Film,
    private val selectedFilms: MutableState<Set<Film>>
) : () -> Unit {
    override fun invoke() {
        // Adding a film already present or removing an absent one leaves the set equal.
        selectedFilms.value = if (isSelected) selectedFilms.value - film else selectedFilms.value + film
    }
}
