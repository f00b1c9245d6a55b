package com.valsatix.filmbashqurghuch.network

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reads the update information from the URL in the System property `update.url`
 * (`{"versionCode", "versionName", "apkUrl", "changelog"}`). Without that setting no check runs.
 */
object UpdateChecker {

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String
    )

    /**
     * One client is shared by every check. The 15 s connect and read timeouts stop a stalled
     * server from holding the check.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Returns the info only when it is newer than the installed version; any failure gives null. */
    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = System.getProperty("update.url")
        if (url.isNullOrBlank()) return@withContext null
        runCatching {
            // use closes the response. A non-2xx status or a missing body gives null before any
            // parsing.
            val body = client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.string()
            } ?: return@runCatching null
            // getInt and getString throw on a missing or mistyped key, and runCatching turns that
            // into null. Only changelog may be absent.
            val json = JSONObject(body)
            val info = UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                changelog = json.optString("changelog", "")
            )
            val installed = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
            // Only a strictly higher code counts as newer. With 12 installed, a remote 13 returns
            // the info; a remote 12 returns null.
            info.takeIf { it.versionCode > installed }
        }.getOrNull()
    }
}
