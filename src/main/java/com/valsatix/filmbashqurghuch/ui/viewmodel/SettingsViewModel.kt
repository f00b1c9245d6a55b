/*
 * Exposes language, theme and lock mode as StateFlows, each read once from stored preferences when
 * the view model is created. Each setter updates its flow first and then persists the value
 * through LocaleHelper or AppLockStore. The PIN methods keep no state here and call AppLockStore
 * directly.
 */
package com.valsatix.filmbashqurghuch.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.valsatix.filmbashqurghuch.util.AppLockStore
import com.valsatix.filmbashqurghuch.util.LocaleHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * These flows are only seeded at construction, so values changed elsewhere through
     * LocaleHelper or AppLockStore do not show here.
     */
    private val _language = MutableStateFlow(LocaleHelper.getSavedLanguage(app))
    val language: StateFlow<String> = _language.asStateFlow()

    private val _theme = MutableStateFlow(LocaleHelper.getSavedTheme(app))
    val theme: StateFlow<String> = _theme.asStateFlow()

    private val _lockMode = MutableStateFlow(AppLockStore.getMode(app))
    val lockMode: StateFlow<String> = _lockMode.asStateFlow()

    fun setLanguage(code: String) {
        _language.value = code
        // LocaleHelper also applies the language at once, rather than only storing it.
        LocaleHelper.setLanguage(getApplication<Application>(), code)
    }

    fun setTheme(themeKey: String) {
        _theme.value = themeKey
        LocaleHelper.setTheme(getApplication<Application>(), themeKey)
    }

    fun setLockMode(mode: String) {
        _lockMode.value = mode
        AppLockStore.setMode(getApplication<Application>(), mode)
    }

    fun setPin(pin: String) { AppLockStore.setPin(getApplication<Application>(), pin) }
    fun checkPin(pin: String): Boolean = AppLockStore.checkPin(getApplication<Application>(), pin)
    fun hasPin(): Boolean = AppLockStore.hasPin(getApplication<Application>())
}
