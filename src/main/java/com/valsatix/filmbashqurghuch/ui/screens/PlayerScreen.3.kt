package com.valsatix.filmbashqurghuch.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.network.FilmDownloader

// State getters and setters the screen uses for its playback, subtitle, quality and
// measurement values, plus the bandwidth listener effect that records measured speed.

private fun streamUrl(streamUrlDelegate: MutableState<String>): String = streamUrlDelegate.value
/**
 * Writing a MutableState value notifies any composition that read it, so each setter here can
 * cause recomposition.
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
/**
 * Keys are Int values paired with track info. A new map replaces the whole value rather than
 * merging into the old one.
 */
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
private fun measuredKbps(measuredKbpsDelegate: MutableState<Long>): Long = measuredKbpsDelegate.value
/**
 * Only bandwidthEffect calls this setter here, and only with a positive kbps value or zero when
 * the bitrate is under 1000 bps.
 */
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
    // These running totals are never reset, so once either threshold is reached, every later
    // sample with a positive bitrate republishes the estimate.
    var estBytes = 0L
    var estMs = 0L
    // Posting callbacks to the main looper keeps the counters and the state writes on one thread,
    // the same one that composition reads from.
    val mainHandler = Handler(Looper.getMainLooper())
    // The same listener instance must be passed to removeEventListener on dispose, so it is built
    // once and held here.
    val listener = BandwidthMeter.EventListener { elapsedMs, bytesTransferred, bitrate ->
        estBytes += bytesTransferred
        estMs += elapsedMs
        // Wait for at least 512 KB or 2 s of samples before trusting the estimate.
        if ((estBytes >= 512L * 1024 || estMs >= 2000L) && bitrate > 0L) {
            // The bitrate is in bits per second. Dividing by 1000 gives kbps, so 2500000 becomes
            // 2500. Integer division drops the remainder, and anything below 1000 bps becomes 0.
            setMeasuredKbps(measuredKbpsDelegate, bitrate / 1000L)
            // This reads back the value just written, so the shared holder and this screen's state
            // always hold the same number after each sample.
            LastMeasuredSpeed.setKbps(measuredKbps(measuredKbpsDelegate))
        }
    }
    bandwidthMeter.addEventListener(mainHandler, listener)
    // Once disposed, no further samples update this screen's state or the shared holder.
    return effectScope.onDispose { bandwidthMeter.removeEventListener(listener) }
}
