/*
 * Plays one video on a Compose screen. PlayerScreen loads the stored film, fetches stream URLs,
 * subtitles and counts, picks a video track and passes it to ExoPlayerView, which builds an
 * ExoPlayer media source and merges in a separate audio stream when the track is video-only. In
 * Auto quality, a one-second loop moves autoHeight using two inputs: speed samples that
 * bandwidthEffect collects from the shared DefaultBandwidthMeter, and rebuffer signals raised by
 * the player. A change to autoHeight re-runs track selection, which changes the URL and makes
 * ExoPlayerView swap its source at the current position. A one-element LongArray carries the
 * position from one player instance to the next.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.data.WatchState
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.network.YoutubeSearchSource
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.util.PlaybackNotification
import com.valsatix.filmbashqurghuch.util.formatViews
import com.valsatix.filmbashqurghuch.util.timeAgo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Pick the highest available video height that fits within [kbps] of estimated bandwidth. */
internal fun pickHeightForKbps(kbps: Long, availableHeights: Set<Int>): Int {
    // Maps measured throughput onto a fixed ladder of target heights. For example, 5000 kbps is
    // below 8000 but at least 4000, so the target is 720, and 250 kbps falls through to 144.
    val target = when {
        kbps >= 8000 -> 1080
        kbps >= 4000 -> 720
        kbps >= 1500 -> 480
        kbps >= 700 -> 360
        kbps >= 300 -> 240
        else -> 144
    }
    // Takes the tallest available height at or under the target, then the smallest available one,
    // then 360 for an empty set. For example, with a target of 720: heights {360, 480, 1080} give
    // 480, heights {1080} give 1080 because nothing fits, and no heights give 360.
    return availableHeights.filter { it <= target }.maxOrNull()
        ?: availableHeights.minOrNull() ?: 360
}

/**
 * Pick the best initial quality using bandwidth info.
 * Priority: last measured speed → network capabilities hint.
 * A guess from the network capabilities is clamped to a safe ceiling (≤ 480p).
 */
internal fun initialHeightHint(context: Context, availableHeights: Set<Int>): Int {
    // If we already have a measured speed from a previous visit, use it.
    LastMeasuredSpeed.kbps?.takeIf { it > 0 }?.let { kbps ->
        return pickHeightForKbps(kbps, availableHeights)
    }
    // First visit: guess from network type (optimistic but safe cap later).
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? android.net.ConnectivityManager
    // With no connectivity service or no active network, caps is null, so downKbps becomes 0 and
    // the guess below becomes 0.
    val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
    val downKbps = caps?.linkDownstreamBandwidthKbps?.toLong() ?: 0L
    // Only a fraction of the link's advertised downstream rate is trusted: 15% on Wi-Fi and 30%
    // otherwise. For example, a 20000 kbps Wi-Fi link gives 3000 kbps, and a 10000 kbps cellular
    // link also gives 3000 kbps. Both then map to a 480 target.
    val optimisticKbps = when {
        caps == null -> 0L
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> (downKbps * 0.15).toLong()
        else -> (downKbps * 0.30).toLong()
    }
    // Cap the network-based guess at 480p; fall back to 360p when no bandwidth is known
    val heightCap = if (optimisticKbps > 0L) {
        // A zero guess skips the ladder entirely and uses 360. Otherwise the ladder result is
        // clamped, so a 60000 kbps Wi-Fi hint (9000 kbps, target 1080) still yields 480.
        val unclamped = pickHeightForKbps(optimisticKbps, availableHeights)
        minOf(unclamped, 480)
    } else 360
    // The cap is re-applied to the real heights in the same way as pickHeightForKbps. With heights
    // {720, 1080} and a cap of 480, nothing fits, so the smallest height, 720, is returned.
    return availableHeights.filter { it <= heightCap }.maxOrNull()
        ?: availableHeights.minOrNull() ?: 360
}

/**
 * Owns all screen state and runs four effects that feed the player: loading the film and streams,
 * searching related videos, selecting the track, and the Auto bitrate loop. It also draws the
 * player, the metadata, the action buttons and the related list. Any state these effects write
 * causes recomposition, which passes new arguments to ExoPlayerView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    videoId: String,
    onBack: () -> Unit,
    filmVm: FilmViewModel,
    onOpenFilm: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is created once per composition, so film reads, progress writes and like
    // toggles all go through the same instance.
    val repo = remember { FilmRepository(context) }

    // ── Playback state ────────────────────────────────────────────────────────
    var title by remember { mutableStateOf("") }
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var audioUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A plain array instead of Compose state, so writing the position does not trigger
    // recomposition. The same array is handed to every ExoPlayerView instance, which reads it on
    // the first load and writes it on dispose.
    val resumePositionMs = remember { longArrayOf(0L) }

    // Current film from DB (for like, download and channel link)
    var currentFilm by remember { mutableStateOf<Film?>(null) }
    var liked by remember { mutableStateOf(false) }

    // "Related" videos — YouTube search results relevant to current video
    var relatedFilms by remember { mutableStateOf<List<Film>>(emptyList()) }

    // -1 means the remote count is unknown. The metadata line then falls back to the stored view
    // count and omits likes.
    var ytViewCount  by remember { mutableStateOf(-1L) }
    var ytLikeCount  by remember { mutableStateOf(-1L) }

    // Subtitle tracks: lang → subtitle url
    var availableSubs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Non-null means a subtitle track is attached to the media item. Setting it to null re-keys
    // ExoPlayerView's source effect, so the media is rebuilt without subtitles.
    var activeSubUrl  by remember { mutableStateOf<String?>(null) }

    // Available resolutions (height px → track info)
    var resolutions by remember { mutableStateOf<Map<Int, FilmDownloader.VideoTrackInfo>>(emptyMap()) }

    // "Auto" is the default: the video rendition follows the measured network bandwidth.
    // The user can still force a fixed resolution from the quality menu.
    var selectedRes by remember { mutableStateOf("Auto") }
    // These are the values actually passed to ExoPlayerView. They are written both by the loading
    // effect, for local files, and by the track-selection effect, and activeStreamUrl stays null
    // until one of them succeeds.
    var activeStreamUrl by remember { mutableStateOf<String?>(null) }
    var activeVideoOnly by remember { mutableStateOf(false) }
    var activeMimeType by remember { mutableStateOf<String?>(null) }
    // The HLS or DASH manifest URL and its MIME type. These are used only when there is no
    // resolution map and no bare stream URL.
    var manifestFallbackUrl by remember { mutableStateOf<String?>(null) }
    var manifestMimeType by remember { mutableStateOf<String?>(null) }
    var isFullscreen by remember { mutableStateOf(false) }
    var showQualityMenu by remember { mutableStateOf(false) }

    // ABR (adaptive bitrate): measured network speed + the height chosen for "Auto".
    // measuredKbps: live estimate (kbps) from media3's shared DefaultBandwidthMeter.
    // autoHeight: the video height used to pick the track in Auto mode.
    val measuredKbpsState = remember { mutableStateOf(0L) }
    // The State object itself is kept so that bandwidthEffect can write it from outside the
    // composition. Reading through the delegate in the Auto bitrate loop always sees the latest
    // value.
    val measuredKbps by measuredKbpsState
    // 0 means Auto has not been resolved yet. The track-selection effect replaces it with
    // initialHeightHint on first use.
    var autoHeight  by remember { mutableStateOf(0) }
    // Bumped by ExoPlayerView whenever playback stalls (onRebuffer). A rebuffer means
    // the measured bandwidth dropped, so the ABR loop steps down right away.
    var rebufferTick by remember { mutableStateOf(0) }

    // If the player fails while a subtitle is selected, drop the subtitle and let the
    // player retry with video and audio only. The error is only shown on a second failure.
    val handlePlayerError: (String) -> Unit = remember {
        { msg ->
            if (activeSubUrl != null) {
                // The delegated state is read when the error arrives, not captured when the lambda
                // was created. So the first failure with subtitles clears activeSubUrl, and only a
                // later failure without them sets error.
                Log.w("PlayerScreenDebug", "Player error '$msg' — retrying without subtitles")
                activeSubUrl = null
            } else {
                // Any non-null error makes the inline player area show the error panel instead of
                // the player.
                error = msg
            }
        }
    }

    // Shared DefaultBandwidthMeter singleton; its samples feed measuredKbps.
    val bandwidthMeter = remember {
        // The same singleton is fetched inside ExoPlayerView, so this listener receives the
        // samples produced by the player's own downloads.
        DefaultBandwidthMeter.getSingletonInstance(context)
    }
    // Keyed on Unit, so the listener is registered once for the lifetime of the screen and removed
    // when the screen leaves composition.
    DisposableEffect(Unit) { bandwidthEffect(bandwidthMeter, measuredKbpsState, this) }

    // ── Streaming effects ─────────────────────────────────────────────────────
    LaunchedEffect(videoId) {
        // Get film from DB for like, download and channel link
        val film = repo.getFilm(videoId)
        // A film missing from the database gives an empty title. The related-video effect then
        // skips its search until a title is set.
        title = film?.title ?: ""
        currentFilm = film
        liked = film?.liked ?: false

        if (film != null && film.watchState == WatchState.PARTIAL) {
            // For a PARTIAL film, the resume point is progress times duration. For example, 0.5 ×
            // 600 s × 1000 gives 300000 ms, which ExoPlayerView uses when it has no media item
            // yet.
            resumePositionMs[0] = (film.watchProgress * film.durationSec * 1000L).toLong()
        }
        // The watch time is recorded for every opened video, before the local-file branch can
        // return.
        repo.markWatchedTime(videoId)

        // Local file: play it directly
        if (!film?.localPath.isNullOrEmpty()) {
            // A local file needs no network stream. Because resolutions stays empty, the
            // track-selection effect also resolves activeStreamUrl to this path.
            streamUrl = film?.localPath
            activeStreamUrl = film?.localPath
            activeVideoOnly = false
            
            // fetch subtitles and engagement data for local preview just in case it's also on network
            scope.launch {
                try {
                    // This fetch runs in a separate coroutine, so the local video starts without
                    // waiting for it. Any failure or a 25 s timeout leaves the counts at -1 and no
                    // subtitles.
                    val info = withTimeoutOrNull(25_000) {
                        FilmDownloader.fetchStream(videoId)
                    }
                    if (info != null) {
                        ytViewCount = info.viewCount
                        ytLikeCount = info.likeCount
                        availableSubs = info.subtitles
                        // Prefer Uyghur, then English, else anything.
                        activeSubUrl = info.subtitles["ug"] 
                            ?: info.subtitles["en"] 
                            ?: info.subtitles.values.firstOrNull()
                    }
                } catch (e: Exception) {}
            }
            // The network path below is skipped, so audioUrl, resolutions and the manifest fields
            // stay unset for local playback.
            return@LaunchedEffect
        }

        // Fetch direct playable CDN URL + engagement data + subtitles. Wrapped in a hard
        // timeout so a stalled extractor can never leave the player spinning forever.
        Log.d("PlayerScreenDebug", "Starting fetchStream for videoId: $videoId")
        // withTimeoutOrNull turns a 25 s stall into null, and runCatching turns a thrown error
        // into a failure. The next two checks separate these cases.
        val result = runCatching { withTimeoutOrNull(25_000) { FilmDownloader.fetchStream(videoId) } }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            Log.e("PlayerScreenDebug", "fetchStream threw exception for $videoId", failure)
            // The exception message is shown, or the literal "error" when the message is null.
            error = failure.message ?: "error"
            return@LaunchedEffect
        }
        val info = result.getOrNull()
        if (info == null) {
            Log.e("PlayerScreenDebug", "fetchStream timed out for $videoId")
            // A timeout is reported with the fixed text "timeout".
            error = "timeout"
            return@LaunchedEffect
        }

        Log.d(
            "PlayerScreenDebug",
            "fetchStream success: streamUrl=${info.streamUrl}, duration=${info.durationSec}, resolutions=${info.resolutions.size}, hls=${info.hlsManifestUrl != null}, dash=${info.dashManifestUrl != null}"
        )

        // Every stream field is written before the no-stream check below. The track-selection
        // effect, keyed on these values, runs again once they change.
        streamUrl = info.streamUrl
        audioUrl  = info.audioUrl
        ytViewCount  = info.viewCount
        ytLikeCount  = info.likeCount
        availableSubs = info.subtitles
        // Prefer Uyghur, then English, else anything.
        activeSubUrl = info.subtitles["ug"] ?: info.subtitles["en"] ?: info.subtitles.values.firstOrNull()
        // Keyed by height in pixels. A non-empty map switches track selection to separate video
        // tracks plus audioUrl.
        resolutions  = info.resolutions
        // HLS/DASH manifest is a fallback for when there is no bare stream.
        manifestFallbackUrl = info.hlsManifestUrl ?: info.dashManifestUrl
        // Container hint for the manifest MediaItem (only matters when used as fallback).
        manifestMimeType = when {
            // HLS wins when both manifests are present, matching the URL choice above.
            info.hlsManifestUrl != null -> MimeTypes.APPLICATION_M3U8
            info.dashManifestUrl != null -> MimeTypes.APPLICATION_MPD
            else -> null
        }

        // The stored duration is updated only when a positive one is reported, so later resume
        // calculations have a duration to use.
        if (info.durationSec > 0) repo.updateDuration(videoId, info.durationSec)
        // The error is raised only when all three sources are missing. Any one of them is enough
        // to reach the player.
        if (info.resolutions.isEmpty() && info.streamUrl == null && manifestFallbackUrl == null) {
            Log.e("PlayerScreenDebug", "No video stream is available!")
            error = "no_stream"
        }
    }

    // Related: derive a search query from the video TITLE and run YouTube search —
    // show the top 15 results as the watch-next list.
    LaunchedEffect(title) {
        // Runs again whenever the title changes. The blank check covers the initial empty title
        // before the film loads.
        if (title.isBlank()) return@LaunchedEffect
        // Only fetch once per video (related list already populated → skip).
        if (relatedFilms.isNotEmpty()) return@LaunchedEffect

        // Brackets, pipes, hash and quote marks become spaces, and runs of whitespace collapse.
        // For example, "Song (Live) | Artist" becomes "Song Live Artist".
        val cleaned = title
            .replace(Regex("[\\[\\](){}【】|｜#\"“”‘’']"), " ")
            .replace(Regex("\\s+"), " ").trim()
        val words = cleaned.split(" ").filter { it.isNotBlank() }

        // Several fallback queries in order — the first one that returns results
        // wins. Single-shot searches commonly come back empty for long/oddly
        // punctuated titles.
        val queries = mutableListOf<String>()
        // Queries are built in order: up to six title words, then the first three words when the
        // title is longer than three words, then the channel title. A two-word title therefore
        // gives only the full-title query plus the channel.
        if (words.isNotEmpty()) queries += words.take(6).joinToString(" ")
        if (words.size > 3) queries += words.take(3).joinToString(" ")
        currentFilm?.channelTitle?.takeIf { it.isNotBlank() }?.let { queries += it }

        // distinct() drops repeated queries, such as the channel title when it equals the short
        // title. The current video is filtered out of every result list.
        for (q in queries.distinct()) {
            val results = runCatching { YoutubeSearchSource.search(q).films }
                .getOrDefault(emptyList())
                .filter { it.videoId != videoId }
            if (results.isNotEmpty()) {
                // The first query with any results wins and is capped at 15 entries. A thrown
                // search counts as empty, and the loop moves on to the next query.
                relatedFilms = results.take(15)
                break
            }
        }
    }

    // Pick the video track to play from the available resolutions
    LaunchedEffect(resolutions, selectedRes, autoHeight, streamUrl, manifestFallbackUrl) {
        // Runs again whenever any input changes, including autoHeight. This is how the Auto
        // bitrate loop's decisions reach the player.
        if (resolutions.isEmpty()) {
            // Muxed-stream mode — the bare stream, else the manifest fallback.
            // If both are null, the player won't initialise and
            // `error` will be shown when ExoPlayer fires an error event.
            activeStreamUrl = streamUrl ?: manifestFallbackUrl
            // A MIME hint is given only for the manifest. A bare stream URL is left for the player
            // to detect.
            activeMimeType = if (streamUrl != null) null else manifestMimeType
            activeVideoOnly = false
        } else {
            activeMimeType = null  // individual video-only streams; detect by URL
            // A manual choice such as "720p" has the p removed, giving 720. A label that does not
            // parse gives null and falls back to the first track below.
            val targetHeight = when (selectedRes) {
                "Auto" -> {
                    // Resolve auto to a real height, with a cold-start hint
                    // before any measurement exists.
                    if (autoHeight == 0) autoHeight = initialHeightHint(context, resolutions.keys)
                    // Writing autoHeight here re-keys this same effect once. The second run finds
                    // a non-zero value and only selects the track.
                    autoHeight
                }
                else -> selectedRes.replace("p", "").toIntOrNull()
            }
            
            // If the target height has no entry, the first map entry is used. An empty map never
            // reaches this branch.
            val bestTrack = targetHeight?.let { resolutions[it] } ?: resolutions.values.firstOrNull()
            if (bestTrack != null) {
                // A new URL re-keys ExoPlayerView's source effect, which re-prepares at the
                // current position. isVideoOnly decides whether audioUrl is merged in.
                activeStreamUrl = bestTrack.url
                activeVideoOnly = bestTrack.isVideoOnly
            }
        }
    }

    // ── ABR loop: measure → choose fixed resolution → step down on rebuffer ───
    // Only runs while "Auto" is selected. A manually chosen resolution disables it.
    // Every second it (a) steps the resolution down one rung when a rebuffer is
    // detected, or when the measured throughput picks a lower rung, and (b) steps
    // it up when throughput has recovered.
    LaunchedEffect(resolutions, selectedRes) {
        // A new resolution map or a change of selection cancels and restarts the loop. Manual
        // selection leaves it stopped, so autoHeight keeps its last value.
        if (resolutions.isEmpty() || selectedRes != "Auto") return@LaunchedEffect
        // This starts from the current counter, so rebuffers that happened before this run are not
        // counted.
        var lastRebufferTick = rebufferTick
        var lastUpgradeAt = 0L
        // After a rebuffer downshift, no upgrade is allowed for this long — the
        // measured bandwidth is demonstrably unreliable at that moment.
        var upgradeBlockedUntil = 0L
        // A downgrade is only committed after the measured ladder target stays
        // below the current rung for two consecutive ticks, so a single noisy
        // speed sample never drops a step on its own.
        var lowPassCount = 0
        while (true) {
            // The loop is cancelled with its LaunchedEffect. The one-second delay sets the timing
            // used below: two ticks before a downgrade, 12 s between upgrades.
            delay(1_000L)
            val now = SystemClock.elapsedRealtime()

            val tick = rebufferTick
            // A rebuffer wins over throughput for that tick. For example, with heights {360, 480,
            // 720} and autoHeight 720 it moves to 480. At the lowest height nothing is below, so
            // the height stays, but the 30 s upgrade block still applies.
            if (tick != lastRebufferTick) {
                lastRebufferTick = tick
                // Stalled playback => we over-estimated. Step down one rung NOW.
                resolutions.keys.filter { it < autoHeight }.maxOrNull()?.let { autoHeight = it }
                upgradeBlockedUntil = now + 30_000L
                lowPassCount = 0
                continue
            }

            // No positive sample yet means no decision. The cold-start hint stays in place until
            // bandwidthEffect publishes a speed.
            val kbps = measuredKbps
            if (kbps <= 0L) continue
            // Fixed-resolution ABR: update the target height from measured throughput.
            val target = pickHeightForKbps(kbps, resolutions.keys)
            // For example, at autoHeight 720, two ticks in a row at 2000 kbps (target 480) commit
            // 480. A tick at or above 720 in between resets the count.
            if (target < autoHeight) {
                // 2 consecutive low-throughput ticks before committing the drop.
                if (++lowPassCount >= 2) {
                    autoHeight = target
                    lowPassCount = 0
                }
            } else {
                lowPassCount = 0
                // Upgrades need three things: the target above the current height, the rebuffer
                // block expired, and 12 s since the last upgrade. A jump from 360 straight to 1080
                // is allowed in one step when throughput supports it.
                if (target > autoHeight && now >= upgradeBlockedUntil && now - lastUpgradeAt >= 12_000L) {
                    autoHeight = target
                    lastUpgradeAt = now
                }
            }
        }
    }

    // ── Fullscreen handler ────────────────────────────────────────────────────
    LaunchedEffect(isFullscreen) {
        // The context is cast to Activity. If it is not one, the window, the orientation and the
        // insets are all left untouched.
        val window = (context as? Activity)?.window
        val insetsController = window?.let {
            WindowCompat.getInsetsController(it, it.decorView)
        }

        if (isFullscreen) {
            (context as? Activity)?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            insetsController?.apply {
                hide(
                    WindowInsetsCompat.Type.statusBars() or
                            WindowInsetsCompat.Type.navigationBars()
                )
                // The hidden bars can be revealed briefly by a swipe and then hide again without
                // leaving fullscreen.
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            (context as? Activity)?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // The status and navigation bars come back whenever isFullscreen is false, including
            // on the first run of this effect.
            insetsController?.apply {
                show(
                    WindowInsetsCompat.Type.statusBars() or
                            WindowInsetsCompat.Type.navigationBars()
                )
            }
        }
    }

    // Enabled only in fullscreen, so back leaves fullscreen first. Otherwise back falls through to
    // the screen's normal back handling.
    BackHandler(enabled = isFullscreen) {
        isFullscreen = false
    }

    // Zero insets on both the bar and the content keep the layout from adding system bar padding.
    Scaffold(
        topBar = {
            if (!isFullscreen) {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    expandedHeight = 48.dp,
                    windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
            }
        },
        contentWindowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
    ) { padding ->
        if (isFullscreen) {
            // Switching layouts disposes the inline ExoPlayerView and composes a new one here,
            // with a new player. resumePositionMs, written on dispose, keeps playback at the same
            // point.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Nothing is drawn until a URL is chosen. Unlike the inline layout, this branch
                // shows neither the error panel nor the spinner.
                activeStreamUrl?.let { url ->
                    ExoPlayerView(
                        url = url, isVideoOnly = activeVideoOnly,
                        mimeType = activeMimeType, audioUrl = audioUrl,
                        resumePosition = resumePositionMs,
                        subtitleUrl = activeSubUrl,
                        onProgress = { pct -> scope.launch { currentFilm?.let { repo.updateProgress(it, pct) } } },
                        onError = handlePlayerError,
                        onRebuffer = { rebufferTick += 1 },
                        notificationTitle = title
                    )
                }
                // Drawn after the player inside the Box, so the close button sits on top of the
                // video.
                IconButton(
                    onClick = { isFullscreen = false },
                    modifier = Modifier.padding(16.dp).align(Alignment.TopStart)
                        .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The player area keeps a 16:9 frame, and its content is chosen in order: error,
                // then a spinner, then the player.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    // An error takes priority even if a stream URL is set, so the player is
                    // removed once an error appears.
                    if (error != null) {
                        Column(
                            modifier = Modifier.padding(horizontal = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.play_error), color = MaterialTheme.colorScheme.onSurface)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                error ?: "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else if (activeStreamUrl == null) {
                        // Shown while no stream URL has been chosen yet, with no error.
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.secondary)
                    } else {
                        // After the null check above this let always runs, so it only binds the
                        // non-null URL for the call.
                        activeStreamUrl?.let { url ->
                            ExoPlayerView(
                                url = url, isVideoOnly = activeVideoOnly,
                                mimeType = activeMimeType, audioUrl = audioUrl,
                                resumePosition = resumePositionMs,
                                subtitleUrl = activeSubUrl,
                                onProgress = { pct -> scope.launch { currentFilm?.let { repo.updateProgress(it, pct) } } },
                                onError = handlePlayerError,
                                onRebuffer = { rebufferTick += 1 },
                                notificationTitle = title
                            )
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))

                // Views/date + channel
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Views + published date line
                    val viewsStr = when {
                        // formatViews takes an Int, so larger counts are clamped. For example,
                        // 3000000000 becomes 2147483647. The stored count is used only when the
                        // remote count is -1, and only if it is not negative.
                        ytViewCount >= 0 -> stringResource(R.string.views_count, formatViews(ytViewCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
                        else -> currentFilm?.viewCount?.let { v -> if (v >= 0) stringResource(R.string.views_count, formatViews(v)) else null }
                    }
                    // Likes appear only when the remote fetch returned a count. There is no stored
                    // fallback for likes.
                    val likesStr = when {
                        ytLikeCount >= 0 -> stringResource(R.string.likes_count, formatViews(ytLikeCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
                        else -> null
                    }
                    // Only a positive publish time is shown, formatted as a relative age by
                    // timeAgo.
                    val publishedStr = currentFilm?.publishedAt?.takeIf { it > 0L }?.let { timeAgo(context, it) }
                    // Missing parts are dropped before joining, so one known value shows with no
                    // separator and none hides the line.
                    val metaLine = listOfNotNull(viewsStr, likesStr, publishedStr).joinToString(" • ")
                    if (metaLine.isNotEmpty()) {
                        Text(
                            metaLine,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // Channel name row — tappable, opens the YouTube channel page
                    val channelTitleStr = currentFilm?.channelTitle ?: ""
                    // The row is hidden for a film not in the database or one with a blank channel
                    // title.
                    if (channelTitleStr.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Row(
                            modifier = Modifier.clickable {
                                // Open the channel page by id when known, else search
                                // for the channel name.
                                val cId = currentFilm?.channelId ?: ""
                                // A known channel id opens its channel page. Otherwise the title
                                // is URL-encoded into a search, so spaces and symbols survive the
                                // query.
                                val url = if (cId.isNotBlank())
                                    "https://www.youtube.com/channel/$cId"
                                else
                                    "https://www.youtube.com/results?search_query=" + Uri.encode(channelTitleStr)
                                // runCatching absorbs a failed startActivity, for example when no
                                // app can handle the intent.
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    )
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Outlined.AccountCircle,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                channelTitleStr,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Medium
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // Action row
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val iconTint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)

                    // 1. Quality Selector
                    Box {
                        IconButton(onClick = { showQualityMenu = true }) { 
                            Text("HD", color = iconTint)
                        }
                        DropdownMenu(
                            expanded = showQualityMenu,
                            onDismissRequest = { showQualityMenu = false }
                        ) {
                            // "Auto" comes first, then heights from tallest down with a "p"
                            // suffix, matching the parse in track selection. With no resolution
                            // map, only Auto is offered.
                            val options = listOf("Auto") + resolutions.keys.sortedDescending().map { "${it}p" }

                            // Picking any option re-keys track selection and the Auto bitrate
                            // loop. Picking Auto again restarts the loop with the current
                            // autoHeight.
                            options.forEach { opt ->
                                DropdownMenuItem(
                                    text = { Text(opt) },
                                    onClick = { 
                                        selectedRes = opt
                                        showQualityMenu = false 
                                    }
                                )
                            }
                        }
                    }
                    
                    // 2. Download Button
                    IconButton(onClick = { 
                        currentFilm?.let { film ->
                            filmVm.requestDownload(film)
                        }
                    }) { 
                        Text("Download", color = iconTint)
                    }
                    
                    // 3. Fullscreen Button
                    IconButton(onClick = { isFullscreen = true }) { 
                        Text("Fullscreen", color = iconTint)
                    }
                    
                    // 4. Like Button
                    IconButton(onClick = {
                        currentFilm?.let {
                            // Runs only for films found in the database. The repository receives
                            // the film with the pre-toggle like value, and local state flips only
                            // after that call returns.
                            scope.launch {
                                repo.toggleLiked(it.copy(liked = liked))
                                liked = !liked
                                // currentFilm is updated too, so later downloads and toggles use
                                // the new value.
                                currentFilm = it.copy(liked = liked)
                            }
                        }
                    }) {
                        // The label comes from liked, not currentFilm, so it changes once the
                        // repository call finishes.
                        Text(if (liked) "Liked" else "Like", color = iconTint)
                    }
                    
                    // 5. Share Button
                    IconButton(onClick = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            // The shared text is the title followed by a short youtu.be link built
                            // from videoId.
                            putExtra(Intent.EXTRA_TEXT, "$title\nhttps://youtu.be/$videoId")
                        }
                        runCatching {
                            // The chooser uses a string resource as its title. runCatching covers
                            // a failed launch.
                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_video)))
                        }
                    }) {
                        Text("Share", color = iconTint)
                    }
                }

            // The list is added only after a search returns results. weight(1f) gives it the space
            // left in the Column.
            if (relatedFilms.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    item(key = "related_header") {
                        Text(
                            stringResource(R.string.related_videos),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        )
                    }
                    // Keys are video ids. The search results exclude the current video but are not
                    // otherwise de-duplicated.
                    items(items = relatedFilms, key = { it.videoId }) { related ->
                        Box(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Opening goes through OpenFilmAction with the screen's scope and
                            // repository, then onOpenFilm. No progress bar is shown for related
                            // tiles.
                            FilmTile(
                                context = context,
                                film = related,
                                onOpen = { OpenFilmAction(scope, repo, related, onOpenFilm)() },
                                progressFraction = null
                            )
                        }
                    }
                }
              }
           }
        }
    }
}

// State getters and setters the screen uses for its playback, subtitle, quality and
// measurement values, plus the bandwidth listener effect that records measured speed.

private fun streamUrl(streamUrlDelegate: MutableState<String>): String = streamUrlDelegate.value
/**
 * Each pair reads or replaces MutableState.value directly. Writes made through them trigger the
 * same recomposition as writes through the screen's delegated vars.
 */
private fun setStreamUrl(streamUrlDelegate: MutableState<String>, value: String) {
    streamUrlDelegate.value = value
}
private fun audioUrl(audioUrlDelegate: MutableState<String>): String = audioUrlDelegate.value
private fun setAudioUrl(audioUrlDelegate: MutableState<String>, value: String) {
    audioUrlDelegate.value = value
}
private fun error(errorDelegate: MutableState<String>): String = errorDelegate.value
private fun setError(errorDelegate: MutableState<String>, value: String) {
    errorDelegate.value = value
}
private fun title(titleDelegate: MutableState<String>): String = titleDelegate.value
private fun setTitle(titleDelegate: MutableState<String>, value: String) {
    titleDelegate.value = value
}
private fun currentFilm(currentFilmDelegate: MutableState<Film>): Film = currentFilmDelegate.value
private fun setCurrentFilm(currentFilmDelegate: MutableState<Film>, value: Film) {
    currentFilmDelegate.value = value
}
private fun liked(likedDelegate: MutableState<Boolean>): Boolean = likedDelegate.value
private fun setLiked(likedDelegate: MutableState<Boolean>, value: Boolean) {
    likedDelegate.value = value
}
private fun relatedFilms(relatedFilmsDelegate: MutableState<List<Film>>): List<Film> = relatedFilmsDelegate.value
private fun setRelatedFilms(relatedFilmsDelegate: MutableState<List<Film>>, value: List<Film>) {
    relatedFilmsDelegate.value = value
}
private fun ytViewCount(ytViewCountDelegate: MutableState<Long>): Long = ytViewCountDelegate.value
private fun setYtViewCount(ytViewCountDelegate: MutableState<Long>, value: Long) {
    ytViewCountDelegate.value = value
}
private fun ytLikeCount(ytLikeCountDelegate: MutableState<Long>): Long = ytLikeCountDelegate.value
private fun setYtLikeCount(ytLikeCountDelegate: MutableState<Long>, value: Long) {
    ytLikeCountDelegate.value = value
}
private fun subtitlesMap(subtitlesMapDelegate: MutableState<Map<String, String>>): Map<String, String> =
    subtitlesMapDelegate.value
private fun setSubtitlesMap(subtitlesMapDelegate: MutableState<Map<String, String>>, value: Map<String, String>) {
    subtitlesMapDelegate.value = value
}
private fun selectedSubtitleUrl(selectedSubtitleUrlDelegate: MutableState<String>): String =
    selectedSubtitleUrlDelegate.value
private fun setSelectedSubtitleUrl(selectedSubtitleUrlDelegate: MutableState<String>, value: String) {
    selectedSubtitleUrlDelegate.value = value
}
private fun resolutionsMap(
    resolutionsMapDelegate: MutableState<Map<Int, FilmDownloader.VideoTrackInfo>>,
): Map<Int, FilmDownloader.VideoTrackInfo> = resolutionsMapDelegate.value
private fun setResolutionsMap(
    resolutionsMapDelegate: MutableState<Map<Int, FilmDownloader.VideoTrackInfo>>,
    value: Map<Int, FilmDownloader.VideoTrackInfo>,
) {
    resolutionsMapDelegate.value = value
}
private fun selectedQuality(selectedQualityDelegate: MutableState<String>): String = selectedQualityDelegate.value
private fun setSelectedQuality(selectedQualityDelegate: MutableState<String>, value: String) {
    selectedQualityDelegate.value = value
}
private fun activeVideoUrl(activeVideoUrlDelegate: MutableState<String>): String = activeVideoUrlDelegate.value
private fun setActiveVideoUrl(activeVideoUrlDelegate: MutableState<String>, value: String) {
    activeVideoUrlDelegate.value = value
}
private fun activeIsVideoOnly(activeIsVideoOnlyDelegate: MutableState<Boolean>): Boolean =
    activeIsVideoOnlyDelegate.value
private fun setActiveIsVideoOnly(activeIsVideoOnlyDelegate: MutableState<Boolean>, value: Boolean) {
    activeIsVideoOnlyDelegate.value = value
}
private fun activeMimeType(activeMimeTypeDelegate: MutableState<String>): String = activeMimeTypeDelegate.value
private fun setActiveMimeType(activeMimeTypeDelegate: MutableState<String>, value: String) {
    activeMimeTypeDelegate.value = value
}
private fun manifestFallbackUrl(manifestFallbackUrlDelegate: MutableState<String>): String =
    manifestFallbackUrlDelegate.value
private fun setManifestFallbackUrl(manifestFallbackUrlDelegate: MutableState<String>, value: String) {
    manifestFallbackUrlDelegate.value = value
}
private fun manifestMimeType(manifestMimeTypeDelegate: MutableState<String>): String = manifestMimeTypeDelegate.value
private fun setManifestMimeType(manifestMimeTypeDelegate: MutableState<String>, value: String) {
    manifestMimeTypeDelegate.value = value
}
private fun isFullscreen(isFullscreenDelegate: MutableState<Boolean>): Boolean = isFullscreenDelegate.value
private fun setIsFullscreen(isFullscreenDelegate: MutableState<Boolean>, value: Boolean) {
    isFullscreenDelegate.value = value
}
private fun showQualityMenu(showQualityMenuDelegate: MutableState<Boolean>): Boolean = showQualityMenuDelegate.value
private fun setShowQualityMenu(showQualityMenuDelegate: MutableState<Boolean>, value: Boolean) {
    showQualityMenuDelegate.value = value
}
/**
 * bandwidthEffect writes measured speed through this pair, then reads it back to copy the value
 * into LastMeasuredSpeed.
 */
private fun measuredKbps(measuredKbpsDelegate: MutableState<Long>): Long = measuredKbpsDelegate.value
private fun setMeasuredKbps(measuredKbpsDelegate: MutableState<Long>, value: Long) {
    measuredKbpsDelegate.value = value
}
private fun autoHeight(autoHeightDelegate: MutableState<Int>): Int = autoHeightDelegate.value
private fun setAutoHeight(autoHeightDelegate: MutableState<Int>, value: Int) {
    autoHeightDelegate.value = value
}
private fun rebufferTick(rebufferTickDelegate: MutableState<Int>): Int = rebufferTickDelegate.value
private fun setRebufferTick(rebufferTickDelegate: MutableState<Int>, value: Int) {
    rebufferTickDelegate.value = value
}

// Listens to bandwidth samples on the main thread and publishes the estimate in kbps;
// the listener is removed when the effect is disposed.
private fun bandwidthEffect(
    bandwidthMeter: DefaultBandwidthMeter,
    measuredKbpsDelegate: MutableState<Long>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Totals are kept per registration and never reset. Once either threshold is crossed, every
    // later sample with a positive estimate is published.
    var estBytes = 0L
    var estMs = 0L
    // Samples are delivered through a main-looper Handler, so the Compose state writes below
    // happen on the main thread.
    val mainHandler = Handler(Looper.getMainLooper())
    val listener = BandwidthMeter.EventListener { elapsedMs, bytesTransferred, bitrate ->
        estBytes += bytesTransferred
        estMs += elapsedMs
        // Wait for at least 512 KB or 2 s of samples before trusting the estimate.
        if ((estBytes >= 512L * 1024 || estMs >= 2000L) && bitrate > 0L) {
            setMeasuredKbps(measuredKbpsDelegate, bitrate / 1000L)
            // The same value is kept in LastMeasuredSpeed, which initialHeightHint reads first for
            // the next video's starting quality.
            LastMeasuredSpeed.setKbps(measuredKbps(measuredKbpsDelegate))
        }
    }
    // Registered on the singleton meter, so samples from any player that shares it reach this
    // listener.
    bandwidthMeter.addEventListener(mainHandler, listener)
    // Removal is tied to the effect's dispose, so no listener outlives the screen.
    return effectScope.onDispose { bandwidthMeter.removeEventListener(listener) }
}

/**
 * Builds one ExoPlayer per composition, wired to the shared bandwidth meter, and swaps its media
 * source whenever url, video-only flag, MIME type, audio URL or subtitle URL changes. A listener
 * reports progress fractions, errors and stall-after-ready rebuffers. On dispose the position is
 * stored in resumePosition and the player is released. Leaving the foreground pauses playback
 * unless the activity is in picture-in-picture.
 */
@Composable
internal fun ExoPlayerView(
    url: String,
    isVideoOnly: Boolean,
    mimeType: String?,
    audioUrl: String?,
    resumePosition: LongArray,
    subtitleUrl: String?,
    onProgress: (Float) -> Unit,
    onError: (String) -> Unit,
    onRebuffer: () -> Unit = {},
    notificationTitle: String = ""
) {
    val context = LocalContext.current
    // Holds the steady flag shared by the source effect and the player listener. Rebuffers are
    // counted only after the player has reached READY.
    val playbackFlags = remember { PlaybackFlags() }

    // Bandwidth Estimator for Adaptive Bitrate
    val bandwidthMeter = remember {
        // This is the same instance the screen listens to, so the player's downloads produce the
        // screen's speed samples.
        DefaultBandwidthMeter.getSingletonInstance(context)
    }

    val httpDataSourceFactory = remember {
        // Redirects may switch between http and https. Connecting times out after 10 s and reading
        // after 15 s, and either surfaces through onError.
        DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(15000)
    }

    val dataSourceFactory = remember {
        // The transfer listener reports every byte read through this factory to the bandwidth
        // meter, which is where the samples come from.
        DefaultDataSource.Factory(context, httpDataSourceFactory)
            .setTransferListener(bandwidthMeter.transferListener)
    }

    val mediaSourceFactory = remember {
        // Subtitles are parsed as part of media extraction, for the side-loaded subtitle
        // configurations added below.
        DefaultMediaSourceFactory(dataSourceFactory)
            .experimentalParseSubtitlesDuringExtraction(true)
    }

    // Custom buffer sizes
    val player = remember {
        val control = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                20_000, // Min buffer: 20 seconds
                60_000, // Max buffer: 1 minute
                1000,   // Start playback buffer: 1 second
                4000    // Buffer for rebuffer: 4 seconds
            )
            .build()

        // The bandwidth meter is also given to the player itself, so its own adaptive decisions
        // use the same estimate.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(control)
            .setBandwidthMeter(bandwidthMeter)
            .build()
            .apply {
                // Playback starts as soon as the first source is ready.
                playWhenReady = true
            }
    }

    // Apply new media source when the source parameters change
    LaunchedEffect(url, isVideoOnly, mimeType, audioUrl, subtitleUrl) {
        // The first load resumes from the shared array. Later swaps, such as a quality change,
        // continue from the live position, so switching 480 to 720 keeps the place.
        val pos = if (player.currentMediaItem == null) resumePosition[0] else player.currentPosition
        // Cleared before the new source loads, so the buffering caused by the swap itself is not
        // counted as a rebuffer.
        playbackFlags.steady = false

        val uriString = if (url.startsWith("/")) "file://$url" else url
        val subtitleConfigurations = if (!subtitleUrl.isNullOrEmpty()) {
            listOf(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(if (subtitleUrl.contains("fmt=ttml")) MimeTypes.APPLICATION_TTML else MimeTypes.TEXT_VTT)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            )
        } else {
            emptyList()
        }

        val videoMediaItem = MediaItem.Builder()
            .setUri(uriString)
            .setMimeType(mimeType)
            .setSubtitleConfigurations(subtitleConfigurations)
            .build()
        val videoMediaSource = mediaSourceFactory.createMediaSource(videoMediaItem)

        val finalSource = if (isVideoOnly) {
            // Only merge if audioUrl is provided AND we are NOT playing a local file
            val audioMediaSource = if (!audioUrl.isNullOrEmpty() && !url.startsWith("/")) {
                val audioMediaItem = MediaItem.Builder()
                    .setUri(audioUrl)
                    .build()
                mediaSourceFactory.createMediaSource(audioMediaItem)
            } else {
                null
            }

            if (audioMediaSource != null) {
                // Video and audio are played together as one source. Here both flags ask media3 to
                // adjust period time offsets and clip to the shorter duration.
                MergingMediaSource(true, true, videoMediaSource, audioMediaSource)
            } else {
                // Fallback: play video only
                videoMediaSource
            }
        } else {
            videoMediaSource
        }

        // Passing pos positions the new source directly, so no separate seek is needed after
        // prepare.
        player.setMediaSource(finalSource, pos)
        player.prepare()
        player.playWhenReady = true
        // Both play flags are set again, so a player paused by a lifecycle stop resumes whenever
        // the source changes.
        player.play() // Force play
    }

    // Reports progress, errors and rebuffering; keeps the position and releases the player on dispose
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY arms the flag. Only the first BUFFERING after it calls onRebuffer, and the
                // flag is then disarmed until READY returns.
                if (playbackState == Player.STATE_READY) {
                    playbackFlags.steady = true
                } else if (playbackState == Player.STATE_BUFFERING && playbackFlags.steady) {
                    playbackFlags.steady = false
                    // In PlayerScreen this bumps rebufferTick, which the Auto bitrate loop turns
                    // into a one-step downgrade.
                    onRebuffer()
                }
            }

            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                val duration = eventPlayer.duration
                if (duration > 0) {
                    // Progress is reported as a fraction of the duration. For example, 90000 ms of
                    // 360000 gives 0.25. Unknown or zero duration reports nothing.
                    onProgress(eventPlayer.currentPosition.toFloat() / duration)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error's message is passed on, or its code name when the message is null.
                onError(error.message ?: error.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            // The position is saved before release, so the next ExoPlayerView instance, such as
            // after a fullscreen toggle, can resume from it.
            resumePosition[0] = player.currentPosition
            player.removeListener(listener)
            // Released here, so a disposed view never leaves a player holding decoders or
            // connections.
            player.release()
        }
    }

    // Handle Lifecycle Events
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-run when the title changes, so the playlist metadata title follows notificationTitle.
    DisposableEffect(lifecycleOwner, notificationTitle) {
        player.playlistMetadata = MediaMetadata.Builder()
            .setTitle(notificationTitle)
            .build()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // An activity in picture-in-picture keeps playing after ON_STOP. Any other stop
                // pauses the player.
                val inPictureInPicture = (context as? Activity)?.isInPictureInPictureMode == true
                if (!inPictureInPicture) {
                    player.pause()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Forces left-to-right layout for the player subtree, whatever the app's layout direction is.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr
    ) {
        // The factory is remembered per player, so AndroidView keeps a PlayerView bound to this
        // instance.
        val customFactory = remember(player) {
            { ctx: Context ->
                PlayerView(ctx).apply {
                    setPlayer(player)
                    useController = true
                }
            }
        }
        AndroidView(
            factory = customFactory,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
@JvmName("BackgroundExoPlayerView")
internal fun ExoPlayerView(
    videoUrl: String,
    playWhenReady: Boolean,
    title: String,
    subtitle: String,
    resumePosition: LongArray,
    posterUrl: String,
    onProgress: (Long) -> Unit,
    onError: (String) -> Unit,
    onRebuffer: () -> Unit,
    notificationTitle: String = "",
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The player is created once per composition and kept across recompositions; it is released
    // on dispose.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Each new videoUrl replaces the item and seeks to the stored position. The position is the
    // same for every URL until dispose writes a new one.
    LaunchedEffect(player, videoUrl) {
        player.setMediaItem(MediaItem.fromUri(if (videoUrl.startsWith("/")) "file://$videoUrl" else videoUrl))
        player.seekTo(resumePosition[0])
        player.prepare()
        // Uses the caller's playWhenReady value, unlike the first overload, which always starts
        // playback.
        player.playWhenReady = playWhenReady
    }

    // Forwards player events to the callbacks and keeps the last position on dispose.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Unlike the first overload, there is no steady flag here, so every BUFFERING
                // state, including the first load, calls onRebuffer.
                if (playbackState == Player.STATE_BUFFERING) {
                    onRebuffer()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Progress is reported only on position jumps, such as seeks or transitions, as
                // the new position in milliseconds.
                onProgress(newPosition.positionMs)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only the error code name is passed on, not the message.
                onError(error.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            resumePosition[0] = player.currentPosition
            // The final position is both stored for the next instance and reported through
            // onProgress before release.
            onProgress(player.currentPosition)
            player.removeListener(listener)
            // The notification is hidden before release, so it never refers to a released player.
            PlaybackNotification.hide()
            player.release()
        }
    }

    // Shows the playback notification while the app is in the background and playing.
    DisposableEffect(lifecycleOwner, player, notificationTitle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // The notification is shown only if the player is playing when the app stops,
                    // and hidden again on ON_START.
                    if (player.isPlaying) {
                        PlaybackNotification.show(context, player, notificationTitle)
                    }
                }
                Lifecycle.Event.ON_START -> PlaybackNotification.hide()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // controllerShowTimeoutMs = 0 keeps the controls visible rather than hiding them after a
    // delay.
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { setPlayer(player); useController = true; controllerShowTimeoutMs = 0 } },
        modifier = Modifier.fillMaxSize()
    )
}
