package com.valsatix.filmbashqurghuch.ui.screens

/** Playback state the player keeps outside Compose state; steady is true once playback is ready. */
class PlaybackFlags {
    var steady = false
}
