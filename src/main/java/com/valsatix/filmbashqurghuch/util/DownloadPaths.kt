package com.valsatix.filmbashqurghuch.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Chüshürülgen hojjetlerning chiqish yoli.
 * Umumiy saqlighuchqa yezish mumkin bolsa `<external storage>/UyTube/` ichige,
 * bolmisa app-specific muellipke yezilidu.
 */
object DownloadPaths {

    /** OS de korünidighan muellip kök yoli. */
    private const val ROOT_DIR = "UyTube"
    private const val VIDEO_DIR = "videos"
    private const val AUDIO_DIR = "audio"

    /**
     * Umumiy saqlighuchqa yezish mumkinmu: API 30+ da MANAGE_EXTERNAL_STORAGE,
     * uningdin töwen WRITE_EXTERNAL_STORAGE ruqsiti tekshürülidu.
     */
    fun canWriteShared(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ only all-files access counts; WRITE_EXTERNAL_STORAGE alone is not enough
            // there.
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Chiqish muellipi — `<external storage>/UyTube/videos` yaki `<external storage>/UyTube/audio`.
     * Yezish mumkin bolmisa [Context.getExternalFilesDir] (Movies), u bolmisa [Context.getFilesDir].
     */
    fun outputDir(context: Context, ext: String): File {
        // Only mp3 and m4a go to audio; any other extension, in any letter case other than these,
        // goes to videos.
        val subDir = if (ext == "mp3" || ext == "m4a") AUDIO_DIR else VIDEO_DIR

        if (canWriteShared(context)) {
            val shared = File(Environment.getExternalStorageDirectory(), "$ROOT_DIR/$subDir")
            // isDirectory first, because mkdirs() returns false when the folder already exists.
            if (shared.isDirectory || shared.mkdirs()) {
                return shared
            }
        }

        // Fallback: app-specific external Movies muellipi (yezish ruqseti lazim bolmaydu).
        val fallback = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        // getExternalFilesDir returns null when external storage is unavailable; internal filesDir
        // is the last resort.
        return fallback ?: context.filesDir
    }

    /** Hojjet adi: `<safeTitle>_<videoId>.<ext>`. */
    fun outputFile(context: Context, safeTitle: String, videoId: String, ext: String): File =
        File(outputDir(context, ext), "${safeTitle}_$videoId.$ext")

    /** Burunqi orun: app-specific Movies muellipi ichidiki hojjet. */
    fun legacyFile(context: Context, safeTitle: String, videoId: String, ext: String): File =
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "${safeTitle}_$videoId.$ext"
        )
}
