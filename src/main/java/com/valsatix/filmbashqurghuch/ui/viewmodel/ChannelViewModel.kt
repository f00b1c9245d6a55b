/*
 * Backs a channel screen with one FilmRepository built from the application context. channels
 * mirrors the repository flow. addByUrl and remove launch repository calls in viewModelScope.
 * adding and error report the progress and failure of an add to the UI, and an error message stays
 * until clearError resets it.
 */
package com.valsatix.filmbashqurghuch.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valsatix.filmbashqurghuch.data.Channel
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import com.valsatix.filmbashqurghuch.domain.addChannelByUrl as addChannelWithFeed
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChannelViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = FilmRepository(app.applicationContext)

    /**
     * Starts as an empty list until the repository emits, and keeps the upstream collected for
     * 5000 ms after the last subscriber leaves.
     */
    val channels: StateFlow<List<Channel>> = repo.channelsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _adding = MutableStateFlow(false)
    val adding: StateFlow<Boolean> = _adding.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun addByUrl(url: String, category: String = "", onSuccess: () -> Unit = {}): Job =
        viewModelScope.launch {
            _adding.value = true
            val result = repo.addChannelWithFeed(url, category)
            _adding.value = false
            // A failure whose exception has no message leaves error null.
            if (result.isSuccess) onSuccess()
            else _error.value = result.exceptionOrNull()?.message
        }

    fun remove(channel: Channel): Job = viewModelScope.launch {
        repo.removeChannel(channel)
    }

    fun clearError() { _error.value = null }
}
