/*
 * Callback whose invoke launches a coroutine in scope and returns at once, without waiting for it
 * to finish.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkWatchedAction(
    private val scope: CoroutineScope,
    private val repo: FilmRepository,
    private val film: Film
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Completes before markWatched is called, since both run in order in the same
            // coroutine.
            repo.ensureFilmExists(film)
            repo.markWatched(film)
        }
    }
}
