/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.valsatix.filmbashqurghuch.ui.screens

private class ItemsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
