/*
 * Callback that launches a coroutine calling repo.ensureFilmExists, and only after that call
 * returns passes film.videoId to onOpenFilm, so onOpenFilm runs inside the coroutine, not at the
 * call site.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenFilmAction(
    private val scope: CoroutineScope,
    private val repo: FilmRepository,
    private val film: Film,
    private val onOpenFilm: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repo.ensureFilmExists(film)
            onOpenFilm(film.videoId)
        }
    }
}
