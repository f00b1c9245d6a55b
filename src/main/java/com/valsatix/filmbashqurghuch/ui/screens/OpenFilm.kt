/*
 * Callback that passes the film's videoId to the onOpen handler when invoked.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film

internal class OpenFilm(
    private val onOpen: (String) -> Unit,
    private val film: Film,
) : () -> Unit {
    override fun invoke() = onOpen(film.videoId)
}
