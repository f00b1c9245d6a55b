/*
 * Maps a list index to the value key gives for that film.
 */
package com.valsatix.filmbashqurghuch.ui.components

import com.valsatix.filmbashqurghuch.data.Film

private class NewFilmsItemsKeyAt(
    private val key: (Film) -> Any?,
    private val items: List<Film>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
