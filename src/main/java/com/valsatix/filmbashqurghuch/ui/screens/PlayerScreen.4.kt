package com.valsatix.filmbashqurghuch.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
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
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView

/**
 * A player is created once per composition and released on dispose; resumePosition is a
 * one-element array that carries the position across recreation.
 */
@Composable
private fun ExoPlayerView(
    url: String,
    isVideoOnly: Boolean,
    mimeType: String,
    audioUrl: String?,
    resumePosition: LongArray,
    subtitleUrl: String?,
    onProgress: (Float) -> Unit,
    onError: (String) -> Unit,
    onRebuffer: () -> Unit = {},
    notificationTitle: String = ""
) {
    val context = LocalContext.current
    val playbackFlags = remember { PlaybackFlags() }

    // Bandwidth Estimator for Adaptive Bitrate
    val bandwidthMeter = remember {
        // The shared meter is also the data source's transfer listener, so the player's bitrate
        // selection uses measured throughput.
        DefaultBandwidthMeter.getSingletonInstance(context)
    }

    val httpDataSourceFactory = remember {
        DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(15000)
    }

    val dataSourceFactory = remember {
        DefaultDataSource.Factory(context, httpDataSourceFactory)
            .setTransferListener(bandwidthMeter.transferListener)
    }

    val mediaSourceFactory = remember {
        DefaultMediaSourceFactory(dataSourceFactory)
            .experimentalParseSubtitlesDuringExtraction(true)
    }

    // Custom buffer sizes
    val player = remember {
        // Playback starts after 1 s is buffered and resumes after a rebuffer once 4 s is buffered,
        // while loading keeps between 20 s and 60 s ahead.
        val control = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                20_000, // Min buffer: 20 seconds
                60_000, // Max buffer: 1 minute
                1000,   // Start playback buffer: 1 second
                4000    // Buffer for rebuffer: 4 seconds
            )
            .build()

        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(control)
            .setBandwidthMeter(bandwidthMeter)
            .build()
            .apply {
                playWhenReady = true
            }
    }

    // Apply new media source when the source parameters change
    LaunchedEffect(url, isVideoOnly, mimeType, audioUrl, subtitleUrl) {
        // On the first run no item is loaded, so the position comes from resumePosition; on later
        // source changes the current position carries over, so switching streams keeps the
        // playhead.
        val pos = if (player.currentMediaItem == null) resumePosition[0] else player.currentPosition
        // Clearing steady here stops the buffering that follows a source swap from being reported
        // as a rebuffer.
        playbackFlags.steady = false

        // Absolute paths are turned into file URIs so the data source treats them as local files;
        // anything else is used as given.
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
                // Both flags are true, so the merged source adjusts for differing start offsets
                // between the video and audio streams.
                MergingMediaSource(true, true, videoMediaSource, audioMediaSource)
            } else {
                // Fallback: play video only
                videoMediaSource
            }
        } else {
            videoMediaSource
        }

        player.setMediaSource(finalSource, pos)
        player.prepare()
        player.playWhenReady = true
        player.play() // Force play
    }

    // Reports progress, errors and rebuffering; keeps the position and releases the player on dispose
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    playbackFlags.steady = true
                } else if (playbackState == Player.STATE_BUFFERING && playbackFlags.steady) {
                    playbackFlags.steady = false
                    onRebuffer()
                }
            }

            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                val duration = eventPlayer.duration
                // Duration is C.TIME_UNSET, which is negative, until it is known, so progress is
                // reported only once it is positive. For example, 30000 ms of 120000 ms gives
                // 0.25.
                if (duration > 0) {
                    onProgress(eventPlayer.currentPosition.toFloat() / duration)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Some exceptions carry no message, so the error code name is used instead.
                onError(error.message ?: error.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            // The position is written back before release, so a recreated player can start from it
            // through resumePosition[0].
            resumePosition[0] = player.currentPosition
            player.removeListener(listener)
            player.release()
        }
    }

    // Handle Lifecycle Events
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, notificationTitle) {
        player.playlistMetadata = MediaMetadata.Builder()
            .setTitle(notificationTitle)
            .build()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Playback continues on stop while in picture-in-picture, where the activity is
                // stopped but the video is still visible.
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

    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr
    ) {
        val customFactory = remember(player) {
            val builder: (Context) -> PlayerView = { ctx ->
                PlayerView(ctx).apply {
                    setPlayer(player)
                    useController = true
                }
            }
            builder
        }
        AndroidView(
            factory = customFactory,
            modifier = Modifier.fillMaxSize()
        )
    }
}
