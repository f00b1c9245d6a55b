package com.valsatix.filmbashqurghuch.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.data.SearchHistoryStore
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.network.YoutubeSearchSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.schabi.newpipe.extractor.Page

class YoutubeViewModel(app: Application) : AndroidViewModel(app) {

    enum class Mode {
        // No search yet and no history to recommend from, so there is
        // nothing to show
        EMPTY,
        // Mixed results built from the search history
        RECOMMENDATIONS,
        // A search is in flight or has finished already
        SEARCH,
    }

    private val repo = FilmRepository(app.applicationContext)
    private val history = SearchHistoryStore(app.applicationContext)

    private val _mode = MutableStateFlow(Mode.EMPTY)
    val mode: StateFlow<Mode> = _mode.asStateFlow()

    // Submitted searches.
    private val _recentQueries = MutableStateFlow(history.getQueries())
    val recentQueries: StateFlow<List<String>> = _recentQueries.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Fetching and appending the next page
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error.asStateFlow()

    // True while refresh() re-fetches
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()


    private val rawResults = MutableStateFlow<List<Film>>(emptyList())
    private var nextPage: Page? = null
    private var activeQuery: String = ""

    // The running fetch. A new search, refresh or recommendations load cancels it first, so a
    // stale answer can't replace the newer results or their cursor.
    private var fetchJob: Job? = null

    private fun cancelFetch() {
        fetchJob?.cancel()
        _isLoadingMore.value = false
        _isRefreshing.value = false
    }

    // Results with each film replaced by its stored copy from the DB
    // when one exists
    val films: StateFlow<List<Film>> =
        combine(rawResults, repo.allFilms) { results, db ->
            val byId = db.associateBy { it.videoId }
            // A search result with no stored copy is kept as fetched, and the order of the search
            // results is preserved, not the order of the DB rows.
            results.map { byId[it.videoId] ?: it }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Existing history means recommendations can be shown right away
        if (history.getQueries().isNotEmpty()) loadRecommendations()
    }

    // A new query always replaces the current list and the pagination state
    fun search(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // The query is recorded before searching, so it enters history even if the search fails.
        history.addQuery(q)
        _recentQueries.value = history.getQueries()
        activeQuery = q
        // The old cursor is dropped at once, so loadMore() can't fetch a page of the previous
        // query while this search is running.
        nextPage = null
        _mode.value = Mode.SEARCH
        _error.value = false
        _isLoading.value = true
        cancelFetch()
        fetchJob = viewModelScope.launch {
            runCatching { YoutubeSearchSource.search(q) }
                .onSuccess { page ->
                    rawResults.value = page.films
                    nextPage = page.nextPage
                    // A successful search with no films is still reported as an error, so the UI
                    // shows the same state as a failure.
                    _error.value = page.films.isEmpty()
                }
                .onFailure {
                    ensureActive()
                    rawResults.value = emptyList()
                    _error.value = true
                }
            _isLoading.value = false
        }
    }

    // Appends the next page of the active search. Duplicates are
    // filtered by id
    fun loadMore() {
        val page = nextPage ?: return
        // Only one page fetch at a time, and never while a fresh search is loading, so an older
        // page can't be appended over a new query's results.
        if (_mode.value != Mode.SEARCH || _isLoadingMore.value || _isLoading.value) return
        _isLoadingMore.value = true
        fetchJob = viewModelScope.launch {
            runCatching { YoutubeSearchSource.search(activeQuery, page) }
                .onSuccess { fetched ->
                    val existingIds = rawResults.value.map { it.videoId }.toSet()
                    // Films already in the list are skipped by videoId, and new ones keep the
                    // server order at the end.
                    rawResults.value = rawResults.value + fetched.films.filter { it.videoId !in existingIds }
                    nextPage = fetched.nextPage
                }
            _isLoadingMore.value = false
        }
    }

    // Builds the "recommendations" list out of the first 3 history
    // entries' first pages, interleaved so one query doesn't swallow the
    // whole list
    private suspend fun fetchMixedRecommendations(): List<Film> {
        val topQueries = history.getQueries().take(3)
        if (topQueries.isEmpty()) return emptyList()
        return supervisorScope {
            val perQuery = topQueries.map { q ->
                async { runCatching { YoutubeSearchSource.search(q).films }.getOrDefault(emptyList()) }
            }.map { it.await() }
            val maxSize = 30
            val iterators = perQuery.map { it.iterator() }
            val out = mutableListOf<Film>()
            // Round-robin over the per-query lists: with three lists of 20, the output takes one
            // film from each in turn until it reaches 30 or all lists run out.
            while (iterators.any { it.hasNext() } && out.size < maxSize) {
                for (iter in iterators) {
                    if (iter.hasNext() && out.size < maxSize) out.add(iter.next())
                }
            }
            // Dedup runs after the 30 cap, so overlapping queries can leave fewer than 30 films.
            out.distinctBy { it.videoId }
        }
    }

    // Builds the recommendations screen out of fresh searches on the first
    // 3 history entries
    fun loadRecommendations() {
        if (history.getQueries().isEmpty()) {
            _mode.value = Mode.EMPTY
            rawResults.value = emptyList()
            return
        }
        _mode.value = Mode.RECOMMENDATIONS
        nextPage = null
        _error.value = false
        _isLoading.value = true
        cancelFetch()
        fetchJob = viewModelScope.launch {
            val deduped = fetchMixedRecommendations()
            rawResults.value = deduped
            _error.value = deduped.isEmpty()
            _isLoading.value = false
        }
    }

    // Re-fetches and reshuffles the recommendations, keeping the current
    // list until a non-empty new one is ready
    fun refresh() {
        // A refresh is ignored while a refresh or any initial load is running.
        if (_isRefreshing.value || _isLoading.value) return
        if (history.getQueries().isEmpty()) return
        // Clearing activeQuery makes retry() fall back to recommendations instead of repeating the
        // old search.
        activeQuery = ""
        nextPage = null
        cancelFetch()
        fetchJob = viewModelScope.launch {
            _isRefreshing.value = true
            _mode.value = Mode.RECOMMENDATIONS
            // Shuffled so that a refresh reorders the interleaved list even when the searches
            // return the same films.
            val fresh = fetchMixedRecommendations().shuffled()
            // An empty result, whether all searches failed or returned nothing, leaves the current
            // list and error flag unchanged.
            if (fresh.isNotEmpty()) {
                rawResults.value = fresh
                _error.value = false
            }
            _isRefreshing.value = false
        }
    }

    // Back to the recommendations list when we have history, or the
    // empty state when we don't
    fun clearSearch() {
        activeQuery = ""
        nextPage = null
        if (history.getQueries().isNotEmpty()) loadRecommendations()
        else {
            _mode.value = Mode.EMPTY
            rawResults.value = emptyList()
            _error.value = false
        }
    }

    fun retry() {
        // Only a search with a remembered query is repeated; every other mode reloads
        // recommendations, which turns into EMPTY when there is no history.
        if (_mode.value == Mode.SEARCH && activeQuery.isNotEmpty()) search(activeQuery)
        else loadRecommendations()
    }

    // Ensures the chosen video is stored in the repository before the
    // action runs on it
    fun ensureThenRun(film: Film, action: (Film) -> Unit) {
        viewModelScope.launch {
            // The action runs only after ensureFilmExists returns.
            repo.ensureFilmExists(film)
            action(film)
        }
    }
}
