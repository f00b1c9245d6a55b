/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.valsatix.filmbashqurghuch.ui.screens

private class ItemsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
