/*
 * Integer codes stored in Film.watchState and matched by FilmDao queries.
 */
package com.valsatix.filmbashqurghuch.data

object WatchState {
    const val UNWATCHED = 0
    const val PARTIAL = 1
    const val WATCHED = 2
}
