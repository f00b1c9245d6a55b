package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.valsatix.filmbashqurghuch.util.PlaybackNotification

@Composable
private fun ExoPlayerView(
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
    // The player is created once per composition and kept across recompositions; nothing shown
    // here releases it.
    val player = remember { ExoPlayer.Builder(context).build() }

    // Forwards player events to the callbacks and keeps the last position on dispose.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_BUFFERING) {
                    onRebuffer()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only seeks and other discontinuities report progress; continuous playback does
                // not call onProgress here.
                onProgress(newPosition.positionMs)
            }

            override fun onPlayerError(error: PlaybackException) {
                onError(error.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            // resumePosition is a caller-owned array, so the last position written here outlives
            // this composition; it must have at least one element or this throws.
            resumePosition[0] = player.currentPosition
            onProgress(player.currentPosition)
            player.removeListener(listener)
        }
    }

    // Shows the playback notification while the app is in the background and playing.
    DisposableEffect(lifecycleOwner, player, notificationTitle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // The notification is shown only if the player is playing at the moment of
                    // ON_STOP; a paused player gets none.
                    if (player.isPlaying) {
                        PlaybackNotification.show(context, player, notificationTitle)
                    }
                }
                // Returning to the foreground hides the notification even if none was shown.
                Lifecycle.Event.ON_START -> PlaybackNotification.hide()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

}
