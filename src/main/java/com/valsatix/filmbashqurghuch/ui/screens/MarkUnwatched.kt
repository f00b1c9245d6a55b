/*
 * Callback object that, when invoked, calls markUnwatched on the view model with its film.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel

internal class MarkUnwatched(
    private val vm: FilmViewModel,
    private val film: Film,
) : () -> Unit {
    override fun invoke() { vm.markUnwatched(film) }
}
