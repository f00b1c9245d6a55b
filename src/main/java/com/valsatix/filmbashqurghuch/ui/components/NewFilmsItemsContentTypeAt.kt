/*
 * Maps a list index to the content type of the film at that index.
 */
package com.valsatix.filmbashqurghuch.ui.components

import com.valsatix.filmbashqurghuch.data.Film

internal class NewFilmsItemsContentTypeAt(
    private val contentType: (Film) -> Any?,
    private val items: List<Film>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
