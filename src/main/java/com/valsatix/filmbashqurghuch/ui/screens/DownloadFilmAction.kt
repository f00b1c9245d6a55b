/*
 * Callback whose invoke returns at once, after launching a coroutine in scope that calls
 * repo.ensureFilmExists and then filmVm.requestDownload for the same film.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadFilmAction(
    private val scope: CoroutineScope,
    private val repo: FilmRepository,
    private val film: Film,
    private val filmVm: FilmViewModel
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Within one coroutine these calls run in order, so requestDownload starts only after
            // this call returns.
            repo.ensureFilmExists(film)
            filmVm.requestDownload(film)
        }
    }
}
