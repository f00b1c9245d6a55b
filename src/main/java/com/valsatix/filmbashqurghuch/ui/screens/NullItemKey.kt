/*
 * Key function that ignores its argument and always returns null.
 */
package com.valsatix.filmbashqurghuch.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
