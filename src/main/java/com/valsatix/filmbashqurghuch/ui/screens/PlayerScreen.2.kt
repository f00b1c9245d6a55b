package com.valsatix.filmbashqurghuch.ui.screens

import android.app.Activity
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.network.YoutubeSearchSource
import com.valsatix.filmbashqurghuch.ui.viewmodel.FilmViewModel
import com.valsatix.filmbashqurghuch.util.formatViews
import com.valsatix.filmbashqurghuch.util.timeAgo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
    val repo = remember { FilmRepository(context) }

    // ── Playback state ────────────────────────────────────────────────────────
    var title by remember { mutableStateOf("") }
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var audioUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A plain array rather than Compose state, so updating the resume position never triggers
    // recomposition. The same array instance is handed to every ExoPlayerView created below.
    val resumePositionMs = remember { longArrayOf(0L) }

    // Current film from DB (for like, download and channel link)
    var currentFilm by remember { mutableStateOf<com.valsatix.filmbashqurghuch.data.Film?>(null) }
    var liked by remember { mutableStateOf(false) }

    // "Related" videos — YouTube search results relevant to current video
    var relatedFilms by remember { mutableStateOf<List<com.valsatix.filmbashqurghuch.data.Film>>(emptyList()) }

    var ytViewCount  by remember { mutableStateOf(-1L) }
    var ytLikeCount  by remember { mutableStateOf(-1L) }

    // Subtitle tracks: lang → subtitle url
    var availableSubs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var activeSubUrl  by remember { mutableStateOf<String?>(null) }

    // Available resolutions (height px → track info)
    var resolutions by remember { mutableStateOf<Map<Int, FilmDownloader.VideoTrackInfo>>(emptyMap()) }

    // "Auto" is the default: the video rendition follows the measured network bandwidth.
    // The user can still force a fixed resolution from the quality menu.
    var selectedRes by remember { mutableStateOf("Auto") }
    var activeStreamUrl by remember { mutableStateOf<String?>(null) }
    var activeVideoOnly by remember { mutableStateOf(false) }
    var activeShellMime by remember { mutableStateOf<String?>(null) }
    var manifestFallbackUrl by remember { mutableStateOf<String?>(null) }
    var manifestShellMime by remember { mutableStateOf<String?>(null) }
    var isFullscreen by remember { mutableStateOf(false) }
    var showQualityMenu by remember { mutableStateOf(false) }

    // ABR (adaptive bitrate): measured network speed + the height chosen for "Auto".
    // measuredKbps: live estimate (kbps) from media3's shared DefaultBandwidthMeter.
    // autoHeight: the video height used to pick the track in Auto mode.
    var measuredKbps by remember { mutableStateOf(0L) }
    var autoHeight  by remember { mutableStateOf(0) }
    // Bumped by ExoPlayerView whenever playback stalls (onRebuffer). A rebuffer means
    // the measured bandwidth dropped, so the ABR loop steps down right away.
    var rebufferTick by remember { mutableStateOf(0) }

    // If the player fails while a subtitle is selected, drop the subtitle and let the
    // player retry with video and audio only. The error is only shown on a second failure.
    val handlePlayerError: (String) -> Unit = remember {
        { msg ->
            if (activeSubUrl != null) {
                Log.w("PlayerScreenDebug", "Player error '$msg' — retrying without subtitles")
                activeSubUrl = null
            } else {
                error = msg
            }
        }
    }

    // Shared DefaultBandwidthMeter singleton; its samples feed measuredKbps.
    val bandwidthMeter = remember {
        DefaultBandwidthMeter.getSingletonInstance(context)
    }
    DisposableEffect(Unit) {
        val listener = BandwidthMeter.EventListener { _, _, bitrateEstimate ->
            val kbps = (bitrateEstimate / 1000L).coerceAtLeast(0L)
            // A zero estimate is dropped, so measuredKbps keeps the last non-zero value. The ABR
            // loop treats 0 as "no measurement yet".
            if (kbps > 0L) measuredKbps = kbps
        }
        // The listener is posted on the main looper so its writes to Compose state happen on the
        // main thread.
        bandwidthMeter.addEventListener(Handler(Looper.getMainLooper()), listener)
        // The meter is a process-wide singleton, so this listener must be removed here or it would
        // outlive the screen.
        onDispose { bandwidthMeter.removeEventListener(listener) }
    }

    // ── Streaming effects ─────────────────────────────────────────────────────
    LaunchedEffect(videoId) {
        // Get film from DB for like, download and channel link
        val film = repo.getFilm(videoId)
        title = film?.title ?: ""
        currentFilm = film
        liked = film?.liked ?: false

        if (film != null && film.watchState == 1) {
            // watchProgress is a fraction of the duration. For example, 0.25 × 600 s × 1000 gives
            // 150_000 ms. Only films whose watchState is 1 get a resume position; all others start
            // at 0.
            resumePositionMs[0] = (film.watchProgress * film.durationSec * 1000L).toLong()
        }
        repo.markWatchedTime(videoId)

        // Local file: play it directly
        if (!film?.localPath.isNullOrEmpty()) {
            streamUrl = film?.localPath
            activeStreamUrl = film?.localPath
            activeVideoOnly = false
            
            // fetch subtitles and engagement data for local preview just in case it's also on network
            scope.launch {
                try {
                    val info = withTimeoutOrNull(25_000) {
                        com.valsatix.filmbashqurghuch.network.FilmDownloader.fetchStream(videoId)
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
            // Returning here leaves resolutions empty, so the track-picking effect stays in muxed
            // mode with streamUrl set to the local path.
            return@LaunchedEffect
        }

        // Fetch direct playable CDN URL + engagement data + subtitles. Wrapped in a hard
        // timeout so a stalled extractor can never leave the player spinning forever.
        Log.d("PlayerScreenDebug", "Starting fetchStream for videoId: $videoId")
        // This separates two outcomes: a thrown exception is reported with its message, while a
        // null result means the 25 s timeout expired.
        val result = runCatching { withTimeoutOrNull(25_000) { FilmDownloader.fetchStream(videoId) } }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            Log.e("PlayerScreenDebug", "fetchStream threw exception for $videoId", failure)
            error = failure.message ?: "error"
            return@LaunchedEffect
        }
        val info = result.getOrNull()
        if (info == null) {
            Log.e("PlayerScreenDebug", "fetchStream timed out for $videoId")
            error = "timeout"
            return@LaunchedEffect
        }

        Log.d(
            "PlayerScreenDebug",
            "fetchStream success: streamUrl=${info.streamUrl}, duration=${info.durationSec}, resolutions=${info.resolutions.size}, hls=${info.hlsManifestUrl != null}, dash=${info.dashManifestUrl != null}"
        )

        // streamUrl and resolutions are keys of the track-picking effect. Setting them is what
        // fills activeStreamUrl and makes the player appear.
        streamUrl = info.streamUrl
        audioUrl  = info.audioUrl
        ytViewCount  = info.viewCount
        ytLikeCount  = info.likeCount
        availableSubs = info.subtitles
        // Prefer Uyghur, then English, else anything.
        activeSubUrl = info.subtitles["ug"] ?: info.subtitles["en"] ?: info.subtitles.values.firstOrNull()
        resolutions  = info.resolutions
        // HLS/DASH manifest is a fallback for when there is no bare stream.
        manifestFallbackUrl = info.hlsManifestUrl ?: info.dashManifestUrl
        // Container hint for the manifest MediaItem (only matters when used as fallback).
        manifestShellMime = when {
            info.hlsManifestUrl != null -> androidx.media3.common.MimeTypes.APPLICATION_M3U8
            info.dashManifestUrl != null -> androidx.media3.common.MimeTypes.APPLICATION_MPD
            else -> null
        }

        // The duration is only stored when it is positive, so a zero from the extractor never
        // overwrites a known duration.
        if (info.durationSec > 0) repo.updateDuration(videoId, info.durationSec)
        // no_stream is raised only when all three sources are missing. Any single one of them is
        // enough to attempt playback.
        if (info.resolutions.isEmpty() && info.streamUrl == null && manifestFallbackUrl == null) {
            Log.e("PlayerScreenDebug", "No video stream is available!")
            error = "no_stream"
        }
    }

    // Related: derive a search query from the video TITLE and run YouTube search —
    // show the top 15 results as the watch-next list.
    LaunchedEffect(title) {
        // The title starts as "" and is filled in by the effect above, so the search waits until a
        // real title exists.
        if (title.isBlank()) return@LaunchedEffect
        // Only fetch once per video (related list already populated → skip).
        if (relatedFilms.isNotEmpty()) return@LaunchedEffect

        // This strips brackets, pipes, hashes and quotes, then collapses whitespace. For example,
        // "Film [HD] | Part 1" becomes "Film HD Part 1".
        val cleaned = title
            .replace(Regex("[\\[\\](){}【】|｜#\"“”‘’']"), " ")
            .replace(Regex("\\s+"), " ").trim()
        val words = cleaned.split(" ").filter { it.isNotBlank() }

        // Several fallback queries in order — the first one that returns results
        // wins. Single-shot searches commonly come back empty for long/oddly
        // punctuated titles.
        val queries = mutableListOf<String>()
        // The queries run from most to least specific: up to six title words, then three title
        // words (only when the title has more than three), then the channel name.
        if (words.isNotEmpty()) queries += words.take(6).joinToString(" ")
        if (words.size > 3) queries += words.take(3).joinToString(" ")
        currentFilm?.channelTitle?.takeIf { it.isNotBlank() }?.let { queries += it }

        // distinct() avoids running the same search twice, for example when the title has three or
        // fewer words and equals the channel name.
        for (q in queries.distinct()) {
            val results = runCatching { YoutubeSearchSource.search(q).films }
                .getOrDefault(emptyList())
                .filter { it.videoId != videoId }
            if (results.isNotEmpty()) {
                relatedFilms = results.take(15)
                break
            }
        }
    }

    // Pick the video track to play from the available resolutions
    LaunchedEffect(resolutions, selectedRes, autoHeight, streamUrl, manifestFallbackUrl) {
        if (resolutions.isEmpty()) {
            // Muxed-stream mode — the bare stream, else the manifest fallback.
            // If both are null, the player won't initialise and
            // `error` will be shown when ExoPlayer fires an error event.
            activeStreamUrl = streamUrl ?: manifestFallbackUrl
            // The MIME hint is applied only when the manifest is used. A bare stream URL is left
            // for the player to detect.
            activeShellMime = if (streamUrl != null) null else manifestShellMime
            activeVideoOnly = false
        } else {
            activeShellMime = null  // individual video-only streams; detect by URL
            val targetHeight = when (selectedRes) {
                "Auto" -> {
                    // Resolve auto to a real height, with a cold-start hint
                    // before any measurement exists.
                    if (autoHeight == 0) autoHeight = initialHeightHint(context, resolutions.keys)
                    autoHeight
                }
                else -> selectedRes.replace("p", "").toIntOrNull()
            }
            
            // If the target height is null or not in the map, the first entry in the map's
            // iteration order is used instead.
            val bestTrack = targetHeight?.let { resolutions[it] } ?: resolutions.values.firstOrNull()
            if (bestTrack != null) {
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
        // Because the effect is keyed on selectedRes, switching to a fixed resolution cancels the
        // loop, and switching back to Auto starts a fresh one with reset counters. autoHeight
        // keeps its last value across that switch.
        if (resolutions.isEmpty() || selectedRes != "Auto") return@LaunchedEffect
        // Recording the current tick as a baseline means rebuffers from before this loop started
        // do not trigger a downshift.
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
            delay(1_000L)
            val now = SystemClock.elapsedRealtime()

            // rebufferTick and measuredKbps are state reads, so each pass sees the latest values
            // without restarting the effect.
            val tick = rebufferTick
            if (tick != lastRebufferTick) {
                lastRebufferTick = tick
                // Stalled playback => we over-estimated. Step down one rung NOW.
                resolutions.keys.filter { it < autoHeight }.maxOrNull()?.let { autoHeight = it }
                upgradeBlockedUntil = now + 30_000L
                lowPassCount = 0
                // A rebuffer tick skips the bandwidth check entirely, so the same tick can never
                // both downshift and upshift.
                continue
            }

            val bps = measuredKbps
            // There is no estimate yet, so the current height is kept.
            if (bps <= 0L) continue
            // Fixed-resolution ABR: update the target height from measured throughput.
            val target = pickHeightForKbps(bps, resolutions.keys)
            if (target < autoHeight) {
                // 2 consecutive low-throughput ticks before committing the drop.
                if (++lowPassCount >= 2) {
                    autoHeight = target
                    lowPassCount = 0
                }
            } else {
                lowPassCount = 0
                // Upgrades need both conditions: the 30 s post-rebuffer block must have expired,
                // and at least 12 s must have passed since the previous upgrade. Together they
                // limit how fast quality climbs.
                if (target > autoHeight && now >= upgradeBlockedUntil && now - lastUpgradeAt >= 12_000L) {
                    autoHeight = target
                    lastUpgradeAt = now
                }
            }
        }
    }

    // ── Fullscreen handler ────────────────────────────────────────────────────
    LaunchedEffect(isFullscreen) {
        // When the context is not an Activity, both the orientation and the insets changes become
        // no-ops.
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
                // The system bars stay hidden but can be revealed temporarily with a swipe.
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            (context as? Activity)?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insetsController?.apply {
                show(
                    WindowInsetsCompat.Type.statusBars() or
                            WindowInsetsCompat.Type.navigationBars()
                )
            }
        }
    }

    // This handler is active only in fullscreen, so Back first leaves fullscreen and otherwise
    // falls through to normal navigation.
    BackHandler(enabled = isFullscreen) {
        isFullscreen = false
    }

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
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The fullscreen and inline layouts each build their own ExoPlayerView. Toggling
                // fullscreen therefore replaces the player instance; the shared resumePositionMs
                // array is what both receive.
                activeStreamUrl?.let { url ->
                    ExoPlayerView(
                        videoUrl = url, isVideoOnly = activeVideoOnly,
                        videoMimeType = activeShellMime, audioUrl = audioUrl,
                        resumePositionMs = resumePositionMs,
                        subtitleUrl = activeSubUrl,
                        onProgress = { pct -> scope.launch { repo.updateProgress(videoId, pct) } },
                        onPlayerError = handlePlayerError,
                        onRebuffer = { rebufferTick += 1 },
                        title = title
                    )
                }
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
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    // An error takes precedence over the spinner, so a failed fetch never shows an
                    // endless loading state.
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
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.secondary)
                    } else {
                        activeStreamUrl?.let { url ->
                            ExoPlayerView(
                                videoUrl = url, isVideoOnly = activeVideoOnly,
                                videoMimeType = activeShellMime, audioUrl = audioUrl,
                                resumePositionMs = resumePositionMs,
                                subtitleUrl = activeSubUrl,
                                onProgress = { pct -> scope.launch { repo.updateProgress(videoId, pct) } },
                                onPlayerError = handlePlayerError,
                                onRebuffer = { rebufferTick += 1 },
                                title = title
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
                        // -1 marks an unknown count. The value is clamped into Int range because
                        // formatViews takes an Int. When the live count is unknown, the stored
                        // film's count is used.
                        ytViewCount >= 0 -> stringResource(R.string.views_count, formatViews(ytViewCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
                        else -> currentFilm?.viewCount?.let { v -> if (v >= 0) stringResource(R.string.views_count, formatViews(v.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())) else null }
                    }
                    val likesStr = when {
                        // Likes have no stored fallback, so they are shown only when the fetch
                        // supplied them.
                        ytLikeCount >= 0 -> stringResource(R.string.likes_count, formatViews(ytLikeCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
                        else -> null
                    }
                    // A publishedAt of 0 is treated as unknown and left out of the line.
                    val publishedStr = currentFilm?.publishedAt?.takeIf { it > 0L }?.let { timeAgo(context, it) }
                    // Missing parts are skipped, so the separator only appears between values that
                    // exist.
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
                    if (channelTitleStr.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Row(
                            modifier = Modifier.clickable {
                                // Open the channel page by id when known, else search
                                // for the channel name.
                                val cId = currentFilm?.channelId ?: ""
                                val url = if (cId.isNotBlank())
                                    "https://www.youtube.com/channel/$cId"
                                else
                                    "https://www.youtube.com/results?search_query=" + Uri.encode(channelTitleStr)
                                // runCatching keeps a missing browser or handler from crashing the
                                // screen.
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
                            // "Auto" comes first, then heights from highest to lowest. The
                            // "<height>p" labels are parsed back by the track-picking effect.
                            val options = listOf("Auto") + resolutions.keys.sortedDescending().map { "${it}p" }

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
                            scope.launch {
                                // toggleLike receives the pre-toggle value, and the local flag
                                // flips only after the call returns. This keeps the UI consistent
                                // with what was stored.
                                repo.toggleLike(it, liked)
                                liked = !liked
                                currentFilm = it.copy(liked = liked)
                            }
                        }
                    }) {
                        Text(if (liked) "Liked" else "Like", color = iconTint)
                    }
                    
                    // 5. Share Button
                    IconButton(onClick = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, "$title\nhttps://youtu.be/$videoId")
                        }
                        runCatching {
                            // The chooser is wrapped in runCatching so a failure to start it is
                            // ignored rather than crashing.
                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_video)))
                        }
                    }) {
                        Text("Share", color = iconTint)
                    }
                }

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
                    // Items are keyed by videoId, so the related list must not contain duplicate
                    // ids.
                    items(items = relatedFilms, key = { it.videoId }) { related ->
                        Box(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            FilmTile(
                                context = context,
                                film = related,
                                onOpen = onOpenFilm,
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
