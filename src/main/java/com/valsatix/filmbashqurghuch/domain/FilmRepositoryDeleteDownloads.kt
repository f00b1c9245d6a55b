/*
 * Deletes each film's download one at a time, in list order.
 */
package com.valsatix.filmbashqurghuch.domain

import com.valsatix.filmbashqurghuch.data.Film

suspend fun FilmRepository.deleteDownloads(filmsList: List<Film>) {
    filmsList.forEach { deleteDownload(it) }
}
