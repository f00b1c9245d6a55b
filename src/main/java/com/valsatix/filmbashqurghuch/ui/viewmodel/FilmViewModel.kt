/*
 * Exposes the film repository's lists and counts to the UI as StateFlows, and holds three pieces
 * of UI-only state: the film awaiting a format choice, a refresh flag and a snackbar key. Every
 * repository-backed flow is shared with WhileSubscribed(5000), so its upstream keeps running five
 * seconds after the last collector leaves and its value is the empty default until something
 * collects. A download usually goes through requestDownload or downloadFromUrl, which set
 * formatFilm. The dialog then calls getFormats, and confirmDownload closes the dialog, starts or
 * queues the download and posts a snack key.
 */
package com.valsatix.filmbashqurghuch.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.FilmDownloader
import com.valsatix.filmbashqurghuch.network.YoutubeSearchSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FilmViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One repository per ViewModel, built from the application context so it does not hold an
     * Activity.
     */
    private val repo = FilmRepository(app.applicationContext)

    /** Faol filmlar ro'yxati */
    val activeFilms: StateFlow<List<Film>> = repo.activeFilms
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Tracked kanallar */
    val channels: StateFlow<List<Channel>> = repo.channelsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Ko'rilgan filmlar */
    val watchedFilms: StateFlow<List<Film>> = repo.watchedFilms
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val downloads: StateFlow<List<Film>> = repo.downloads
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val likedFilms: StateFlow<List<Film>> = repo.likedFilms
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Yuklanayotgan + tugallangan filmlar */
    val downloading: StateFlow<List<Film>> = repo.downloading
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val downloaded: StateFlow<List<Film>> = repo.downloaded
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val downloadingCount: StateFlow<Int> = repo.downloadingCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /** Modal oyna (sifat tanlash) uchun kutilayotgan video. null = yopiq. */
    private val _formatFilm = MutableStateFlow<Film?>(null)
    /**
     * Non-null means the format dialog should be shown for this film.
     */
    val formatFilm: StateFlow<Film?> = _formatFilm.asStateFlow()

    /** Ko'rish tarixi */
    val watchHistory: StateFlow<List<Film>> = repo.watchHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val unwatchedCount: StateFlow<Int> = repo.unwatchedCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /** Faol filmlardan faqat oxirgi 30 kun ichida chiqqanlari. */
    val recentUnwatchedFilms: StateFlow<List<Film>> = repo.activeFilms
        .map { list ->
            val cutoff = System.currentTimeMillis() - RECENT_WINDOW_MS
            // The cutoff is taken when activeFilms emits, so a film ages out only on the next
            // emission. With RECENT_WINDOW_MS at 2,592,000,000 ms, a film published 31 days ago is
            // dropped. publishedAt is compared in the same milliseconds as
            // System.currentTimeMillis.
            list.filter { it.publishedAt >= cutoff }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /** Transient xabarlar (snackbar) uchun. */
    private val _snack = MutableStateFlow<String?>(null)
    val snack: StateFlow<String?> = _snack.asStateFlow()

    /**
     * The flag brackets only the refreshAll call. If two refreshes overlap, the first one to
     * finish sets it back to false.
     */
    fun refresh() = viewModelScope.launch {
        _isRefreshing.value = true
        repo.refreshAll()
        _isRefreshing.value = false
    }

    fun markWatched(film: Film) = viewModelScope.launch { repo.markWatched(film) }
    fun markUnwatched(film: Film) = viewModelScope.launch { repo.markUnwatched(film) }
    /**
     * Only the video ids reach the repository, not the whole Film objects.
     */
    fun markWatchedBulk(filmsList: List<Film>) = viewModelScope.launch {
        repo.markWatchedBulk(filmsList.map { it.videoId })
    }
    fun toggleLiked(film: Film) = viewModelScope.launch { repo.toggleLiked(film) }

    /**
     * Starts without a format choice and skips the dialog. The repository picks what to download.
     */
    fun download(film: Film) = viewModelScope.launch {
        val r = repo.startDownload(film)
        _snack.value = if (r.isSuccess) "download_started" else "download_failed"
    }

    /** Avval format tanlash oynasini ochadi. */
    fun requestDownload(film: Film) { _formatFilm.value = film }
    fun dismissFormat() { _formatFilm.value = null }

    /** Tanlov oynasi uchun: shu videoning mavjud formatlari. */
    suspend fun getFormats(videoId: String) = repo.listFormats(videoId)

    /** Foydalanuvchi tanlagach yuklashni yoki navbatga qo'shishni boshlaydi. */
    fun confirmDownload(film: Film, format: FilmDownloader.DownloadFormat, later: Boolean = false) {
        // Cleared synchronously, so the dialog closes before the download start finishes.
        _formatFilm.value = null
        viewModelScope.launch {
            val r = repo.startDownload(film, format, later)
            // The snack values are keys, not display text; "download_queued" is set when the
            // film ended queued (state 5), by `later` or by the cap.
            _snack.value = when {
                !r.isSuccess -> "download_failed"
                // Re-reads the stored row after the start, because the requested `later` alone
                // does not decide the final state.
                repo.getFilm(film.videoId)?.downloadState == 5 -> "download_queued"
                else -> "download_started"
            }
        }
    }

    /**
     * Havoladan video id ajratiladi va format tanlash oynasi ochiladi.
     */
    fun downloadFromUrl(input: String) = viewModelScope.launch {
        // A null result means the input held no recognisable video id, and nothing is stored.
        val videoId = YoutubeSearchSource.extractVideoId(input)
        if (videoId == null) {
            _snack.value = "invalid_link"
            return@launch
        }
        // Avval bazadan; topilmasa videoni tarmoqdan oladi
        val film = repo.getFilm(videoId)
            ?: runCatching { YoutubeSearchSource.fetchVideoMeta(videoId) }.getOrNull()
            ?: Film(
                videoId = videoId,
                channelId = "",
                title = "YouTube $videoId",
                publishedAt = System.currentTimeMillis(),
            )
        // The film is saved before the dialog opens, so later download calls find a row for this
        // id.
        repo.ensureFilmExists(film)
        // Prefers the stored row, which may carry existing download fields, over the freshly built
        // object. The built object is used if the read returns null.
        _formatFilm.value = repo.getFilm(videoId) ?: film
    }
    fun pauseDownload(film: Film) = viewModelScope.launch { repo.pauseDownload(film) }
    fun resumeDownload(film: Film) = viewModelScope.launch { repo.resumeDownload(film) }
    fun downloadAll() = viewModelScope.launch {
        // This reads one snapshot of the active list, which stays empty while nothing collects
        // activeFilms. The snack reports "download_started" only when a start succeeded.
        val results = activeFilms.value.map { repo.startDownload(it) }
        // The starts run one after another in list order. An empty list gives "download_failed".
        _snack.value = if (results.any { it.isSuccess }) "download_started" else "download_failed"
    }
    /**
     * StateFlow drops a value equal to the current one, so the key must be cleared after it is
     * shown before the same key can appear again.
     */
    fun clearSnack() { _snack.value = null }
    fun updateProgress(film: Film, progress: Float) = viewModelScope.launch {
        repo.updateProgress(film, progress)
    }
    fun deleteDownload(film: Film) = viewModelScope.launch { repo.deleteDownload(film) }
    fun deleteDownloads(filmsList: List<Film>) =
        viewModelScope.launch { repo.deleteDownloads(filmsList) }
    fun markWatchedTime(videoId: String) = viewModelScope.launch { repo.markWatchedTime(videoId) }

    companion object {
        /**
         * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
         */
        const val RECENT_WINDOW_MS = 30L * 24 * 60 * 60 * 1000
    }
}
