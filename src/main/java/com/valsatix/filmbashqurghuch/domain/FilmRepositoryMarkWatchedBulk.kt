/*
 * Marks films watched in one bulk call, skipping the store call for an empty list.
 */
package com.valsatix.filmbashqurghuch.domain

suspend fun FilmRepository.markWatchedBulk(ids: List<String>) {
    if (ids.isNotEmpty()) films.markWatchedBulk(ids)
}
