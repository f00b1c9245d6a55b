package com.valsatix.filmbashqurghuch.util

/** Makes titles from feeds and search pages fit for a plain Text: entities decoded, one line. */
object TextSanitizer {

    private val ENTITY = Regex("&(#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7}|[a-zA-Z]{2,6});")
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " "
    )
    // Whitespace runs and control characters (tabs, new lines, NUL, DEL) become one space.
    private val SPACES = Regex("[\\s\\p{Cntrl}\\u00A0]+")

    fun sanitizeUiText(text: String): String {
        // One pass only, so "&amp;lt;" becomes the literal "&lt;" as the source meant.
        val decoded = ENTITY.replace(text) { m ->
            val name = m.groupValues[1]
            val code = when {
                name.startsWith("#x", ignoreCase = true) -> name.substring(2).toIntOrNull(16)
                name.startsWith("#") -> name.substring(1).toIntOrNull()
                else -> return@replace NAMED[name] ?: m.value
            }
            // An unknown entity or an invalid code point is left as written.
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }
        return SPACES.replace(decoded, " ").trim()
    }
}
