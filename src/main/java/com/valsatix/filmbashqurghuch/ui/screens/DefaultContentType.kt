/*
 * Content-type function that returns null for every item it receives.
 */
package com.valsatix.filmbashqurghuch.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
