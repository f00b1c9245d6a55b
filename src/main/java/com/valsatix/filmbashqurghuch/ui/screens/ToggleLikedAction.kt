/*
 * Callback launching a coroutine per call that runs repo.ensureFilmExists, then repo.toggleLiked;
 * two quick calls start two coroutines, each calling toggleLiked once.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleLikedAction(
    private val scope: CoroutineScope,
    private val repo: FilmRepository,
    private val film: Film
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repo.ensureFilmExists(film)
            repo.toggleLiked(film)
        }
    }
}
