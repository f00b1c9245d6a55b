/*
 * Key function that returns null for every item, so items get no key.
 */
package com.valsatix.filmbashqurghuch.ui.screens

private object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
