package com.valsatix.filmbashqurghuch.ui.screens

import com.valsatix.filmbashqurghuch.data.Film
import java.io.File
import java.util.Locale

object FileUtil {

    /** Size of the film's downloaded file, or null when it has no path or the file is gone. */
    fun getVideoFileSizeBytes(film: Film): Long? {
        // A null localPath returns null before any File is built.
        val file = File(film.localPath ?: return null)
        // isFile is false for a directory or a missing path, so both give null rather than 0.
        return if (file.isFile) file.length() else null
    }

    /** "0 B", "512 B", "1.5 KB", "12.3 MB", "1.2 GB" (steps of 1024, one decimal). */
    fun formatSize(bytes: Long): String {
        // Negative values also take this branch and print as they are.
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var i = 0
        // The scale stops at TB. Example: 5 × 1024⁵ bytes prints "5120.0 TB". Locale.US keeps a
        // point as the decimal separator.
        while (value >= 1024 && i < units.lastIndex) {
            value /= 1024
            i++
        }
        return String.format(Locale.US, "%.1f %s", value, units[i])
    }
}
