/*
 * A function that ignores its argument and always returns null.
 */
package com.valsatix.filmbashqurghuch.ui.components

private object NewFilmsItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
